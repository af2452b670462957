package com.pelvinex.mobileEnablement.validatePayloadService.model

/** Parts of the validate-payload answer that the SDK keeps as they came. */
class SupportedFeature

class SupportedLocale

class SupportedProperty

class PaymentInstrument
