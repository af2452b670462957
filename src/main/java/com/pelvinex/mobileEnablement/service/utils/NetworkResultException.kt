/*
 * Carries a NetworkError inside an exception, so a failure can be thrown.
 */
package com.pelvinex.mobileEnablement.service.utils

import com.pelvinex.mobileFoundation.dataProvider.NetworkError

class NetworkResultException(val error: NetworkError) : Exception()
