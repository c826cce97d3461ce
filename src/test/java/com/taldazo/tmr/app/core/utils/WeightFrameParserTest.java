package com.taldazo.tmr.app.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taldazo.tmr.app.core.utils.WeightFrameParser.Reason;

import org.junit.Test;

public class WeightFrameParserTest {

    @Test
    public void acceptsGrammarWithUnitAndState() {
        WeightFrameParser.Result r = WeightFrameParser.parse("  +12.050kg N");
        assertTrue(r.accepted);
        assertEquals("+12.050", r.numericText);
        assertEquals(12.05, r.value, 0);
        assertEquals(".5", WeightFrameParser.parse(".5").numericText);
        assertEquals(0.302, WeightFrameParser.parse("0.302N").value, 0);
        assertEquals(100000.0, WeightFrameParser.parse("100000").value, 0);
    }

    @Test
    public void rejectsWithReason() {
        Object[][] cases = {
                {"", Reason.EMPTY}, {" \t", Reason.EMPTY},
                {"12\u00b0", Reason.NON_ASCII}, {"12\r", Reason.CONTROL_CHAR},
                {"1.2.3", Reason.CORRUPT_NUMBER_SPLIT}, {"1.2-3", Reason.CORRUPT_NUMBER_SPLIT},
                {"12.", Reason.BAD_NUMBER_NO_DIGIT}, {"1234567", Reason.LENGTH},
                {"12g", Reason.BAD_UNIT}, {"1.5n", Reason.BAD_UNIT}, {"12kgX", Reason.BAD_STATE},
                {"12,", Reason.ASCII_PUNCT}, {"100000.5", Reason.RANGE},
        };
        for (Object[] c : cases) {
            WeightFrameParser.Result r = WeightFrameParser.parse((String) c[0]);
            assertEquals((String) c[0], c[1], r.reason);
            assertEquals(0.0, r.value, 0);
        }
    }

    @Test
    public void sanityGateHoldsDigitJumpsUntilConfirmed() {
        WeightFrameSanityGate gate = new WeightFrameSanityGate();
        String text = WeightFrameParser.parse("12.3kg").numericText;
        assertEquals(WeightFrameSanityGate.Result.ACCEPT, gate.feed(text, 0).state);
        // one more digit at 100x: held, last accepted value repeated
        WeightFrameSanityGate.Result held = gate.feed("1230", 100);
        assertEquals(WeightFrameSanityGate.Result.PENDING, held.state);
        assertEquals(12.3, held.value, 0);
        WeightFrameSanityGate.Result ok = gate.feed("1232", 200);
        assertEquals(WeightFrameSanityGate.Result.CONFIRM, ok.state);
        assertEquals("1231.00", ok.text);
        // same digit count: accepted however far it moves
        assertEquals(WeightFrameSanityGate.Result.ACCEPT, gate.feed("9999", 300).state);
        // a halving drop to fewer digits is held; a frame back at the old length is accepted
        assertEquals(WeightFrameSanityGate.Result.PENDING, gate.feed("950", 400).state);
        assertEquals(WeightFrameSanityGate.Result.ACCEPT, gate.feed("9998", 500).state);
    }

    @Test
    public void sanityGateRejectsBadTextAndStripsRepeatedFrames() {
        WeightFrameSanityGate gate = new WeightFrameSanityGate();
        gate.feed("125", 0);
        assertEquals(WeightFrameSanityGate.Result.REJECT, gate.feed(null, 1).state);
        assertEquals(WeightFrameSanityGate.Result.REJECT, gate.feed("1234567890", 2).state);
        assertEquals(WeightFrameSanityGate.Result.REJECT, gate.feed("1a", 3).state);
        WeightFrameSanityGate.Result rep = gate.feed("125125", 4);
        assertEquals(WeightFrameSanityGate.Result.ACCEPT, rep.state);
        assertEquals(125.0, rep.value, 0);
        // a repeated frame that lost its point keeps the last reading's value
        gate.feed("12.5", 5);
        rep = gate.feed("125125", 6);
        assertEquals(12.5, rep.value, 0);
        assertEquals("12.50", rep.text);
    }

    @Test
    public void sanityGatePendingRunExpiresOrRestartsOutsideBand() {
        WeightFrameSanityGate gate = new WeightFrameSanityGate();
        gate.feed("12.3", 0);
        gate.feed("1230", 100);
        // values disagree (band 10% of 1230): the run restarts at the new frame
        assertEquals(WeightFrameSanityGate.Result.PENDING, gate.feed("1500", 200).state);
        assertEquals(WeightFrameSanityGate.Result.CONFIRM, gate.feed("1510", 300).state);

        gate.reset();
        gate.feed("12.3", 0);
        gate.feed("1230", 100);
        // more than 1000 ms after the run began: judged afresh, held again
        assertEquals(WeightFrameSanityGate.Result.PENDING, gate.feed("1231", 1200).state);
    }
}
