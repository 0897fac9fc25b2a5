package dev.velratro.warroom.ui

import org.junit.Assert.assertEquals
import org.junit.Test

class FormatTest {
    @Test
    fun priceDecimalsFollowMagnitudeAndTrim() {
        // Trailing zeros are trimmed, so 67250.0 shows as 67,250, with thousands grouped.
        assertEquals("67,250.5", fmtPrice(67250.5))
        assertEquals("67,250", fmtPrice(67250.0))
        assertEquals("3,412.25", fmtPrice(3412.25))
        assertEquals("3.5", fmtPrice(3.5))
        // Small prices keep up to 8 decimals.
        assertEquals("0.00001234", fmtPrice(0.00001234))
        assertEquals("-0.5", fmtPrice(-0.5))
        assertEquals("0", fmtPrice(0.0))
    }

    @Test
    fun signsAndPercentages() {
        assertEquals("+1,234.50", fmtSigned(1234.5))
        assertEquals("-3.20", fmtSigned(-3.2))
        // Zero gets no sign.
        assertEquals("0.00", fmtSigned(0.0))
        assertEquals("+1.25%", fmtSignedPct(1.25))
        assertEquals("-0.50%", fmtSignedPct(-0.5))
        assertEquals("12.35%", fmtPct(12.345))
        assertEquals("10,000.00", fmtMoney(10000.0))
        assertEquals("1.50", fmt2(1.5))
        assertEquals("0.125", fmt3(0.125))
    }

    @Test
    fun rateTakesFractionsAndPercents() {
        // A value of at most 1 is a fraction times 100, so 1.0 gives 100.0%. A larger value is
        // taken as a percent already.
        assertEquals("62.5%", fmtRate(0.625))
        assertEquals("100.0%", fmtRate(1.0))
        assertEquals("55.0%", fmtRate(55.0))
    }

    @Test
    fun quantityAndLeverageBranches() {
        assertEquals("1,234.50", fmtQty(1234.5))
        assertEquals("0.015", fmtQty(0.015))
        assertEquals("2", fmtQty(2.0))
        assertEquals("10", fmtLev(10.0))
        assertEquals("2.5", fmtLev(2.5))
    }

    @Test
    fun ageUnitsSwitchAtTheirBoundaries() {
        // Below 90 s it shows seconds, below 5400 s minutes, below 172800 s hours, and days after
        // that. Units are truncated, so 5399 s shows as 89m.
        assertEquals("89s", fmtAgeS(89))
        assertEquals("1m", fmtAgeS(90))
        assertEquals("89m", fmtAgeS(5399))
        assertEquals("1h", fmtAgeS(5400))
        assertEquals("47h", fmtAgeS(172799))
        assertEquals("2d", fmtAgeS(172800))
        assertEquals("--", fmtAgeS(-1))
        assertEquals("--", fmtAgeS(null))
    }

    @Test
    fun missingAndNonFiniteValuesShowDashes() {
        val formats = listOf<(Double?) -> String>(
            ::fmtPrice, ::fmtMoney, ::fmtSigned, ::fmtSignedPct, ::fmtPct, ::fmtRate, ::fmt2, ::fmt3, ::fmtQty, ::fmtLev,
        )
        for (format in formats) {
            for (v in listOf(null, Double.NaN, Double.POSITIVE_INFINITY)) assertEquals("--", format(v))
        }
        assertEquals("--", fmtShortTime(null))
    }

    @Test
    fun clockAndShortTimePatterns() {
        // GregorianCalendar months start at 0, so 2 is March, in the default time zone.
        val ms = java.util.GregorianCalendar(2026, 2, 7, 9, 5, 3).timeInMillis
        assertEquals("09:05:03", fmtClock(ms))
        assertEquals("03-07 09:05", fmtShortTime(ms))
    }
}
