package ir.valnelor.basina.otp

import java.util.regex.Pattern

/**
 * Extracts numeric OTP codes from SMS message bodies.
 * Supports web-otp format (`#12345`, `is #12345`) and generic numeric codes.
 */
object SmsOtpParser {
    /**
     * Tried first: 4 to 8 digits right after #, at the start or after whitespace. For example,
     * "code is #48213" gives 48213.
     */
    private val WEB_OTP_PATTERN = Pattern.compile("(?:^|\\s)#([0-9]{4,8})\\b")
    /**
     * Fallback takes the first standalone run of 4 to 8 digits. Runs of nine or more digits never
     * match.
     */
    private val GENERIC_OTP_PATTERN = Pattern.compile("\\b([0-9]{4,8})\\b")

    fun parseOtp(message: String?): String? {
        if (message.isNullOrBlank()) return null

        val webOtpMatcher = WEB_OTP_PATTERN.matcher(message)
        if (webOtpMatcher.find()) {
            return webOtpMatcher.group(1)
        }

        val genericMatcher = GENERIC_OTP_PATTERN.matcher(message)
        if (genericMatcher.find()) {
            return genericMatcher.group(1)
        }

        return null
    }
}
