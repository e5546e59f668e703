package com.dortelix.sdk.playback;

/**
 * SOAP 1.1 envelope: bodyOut is sent by {@link SoapClient#call}, which puts the response body
 * element into bodyIn.
 */
public class SoapEnvelope {

    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    static final String XSD = "http://www.w3.org/2001/XMLSchema";

    public SoapMessage bodyOut;
    public SoapMessage bodyIn;
}
