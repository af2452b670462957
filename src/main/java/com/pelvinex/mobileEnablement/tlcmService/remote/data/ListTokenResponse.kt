package com.pelvinex.mobileEnablement.tlcmService.remote.data

/**
 * The token lifecycle server's answer to a token list: the card's tokens.
 */
class ListTokenResponse : ArrayList<ListToken>()
