// Stand-in for the OTPless Android SDK's result DTO (com.otpless.dto.OtplessResponse; the SDK is not served
// here): [data] holds the signed-in WhatsApp account (token, waNumber), null when the login failed.
package com.otpless.dto

import org.json.JSONObject

class OtplessResponse(val data: JSONObject?, val errorMessage: String?)
