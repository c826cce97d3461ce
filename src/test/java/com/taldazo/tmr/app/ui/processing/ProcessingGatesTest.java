package com.taldazo.tmr.app.ui.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 加工称重页的判定门（纯状态机，无 Android）：各分支的取舍。 */
public class ProcessingGatesTest {

    @Test
    public void f4ConfirmGateQueuesJumpsUntilTwoFurtherFramesAgree() {
        F4ConfirmGate g = new F4ConfirmGate();
        assertEquals(F4ConfirmGate.RESULT_NONE, g.feed(108, 100, 10, false, 0, 1));       // 噪声带内
        assertEquals(F4ConfirmGate.RESULT_CANDIDATE, g.feed(200, 100, 10, false, 0, 2));
        assertEquals(F4ConfirmGate.RESULT_AWAITING, g.feed(201, 100, 10, false, 0, 2));   // 同一帧不计数
        assertEquals(F4ConfirmGate.RESULT_AWAITING, g.feed(201, 100, 10, false, 0, 3));
        assertEquals(F4ConfirmGate.RESULT_CONFIRMED, g.feed(199, 100, 10, false, 0, 4));
        assertEquals(200, g.acceptedValue, 0);
        // 继续抬高刷新候选；明显回落丢弃；回到基准放弃
        g.feed(200, 100, 10, false, 0, 5);
        assertEquals(F4ConfirmGate.RESULT_ELEVATED, g.feed(240, 100, 10, false, 0, 6));
        assertEquals(F4ConfirmGate.RESULT_DISCARDED, g.feed(220, 100, 10, false, 0, 7));
        assertEquals(240, g.lastDiscardedCandidate, 0);
        g.feed(200, 100, 10, false, 0, 8);
        assertEquals(F4ConfirmGate.RESULT_ABANDONED, g.feed(100, 100, 10, false, 0, 9));
        // 强制确认采纳当前读数；候选超时（未回落）采纳候选
        g.feed(300, 100, 10, false, 0, 10);
        assertEquals(F4ConfirmGate.RESULT_CONFIRMED, g.feed(302, 100, 10, true, 0, 11));
        assertEquals(302, g.acceptedValue, 0);
        g.feed(400, 100, 10, false, 1000, 12);
        assertEquals(F4ConfirmGate.RESULT_CONFIRMED, g.feed(398, 100, 10, false, 6000, 12));
        assertEquals(400, g.acceptedValue, 0);
    }

    @Test
    public void l3GuardRejectsOversizedStepsUntilFiveFramesHoldOneLevel() {
        L3AcceptanceGuard g = new L3AcceptanceGuard();
        // 无采纳时刻按 15 s 间隔：上限 = max(300, min(max(10×10, 3×500), 12200)) = 1500
        assertEquals(1500, g.computeWeightSanityBound(10, 500), 0);
        g.markAccepted();   // 2 s 内：时间上限 max(100, 100) → 下限 300
        assertEquals(300, g.computeWeightSanityBound(10, 500), 0);
        assertEquals(L3AcceptanceGuard.L3_PASS, g.feedL3Reject(299, 800, 500, 10, 500));
        assertEquals(L3AcceptanceGuard.L3_PASS, g.feedL3Reject(400, 800, 0, 10, 500));   // 无稳定基准
        for (int i = 0; i < 4; i++) {
            assertEquals(L3AcceptanceGuard.L3_REJECTED, g.feedL3Reject(400, 900 + i, 500, 10, 500));
        }
        assertEquals(L3AcceptanceGuard.L3_ELEVATION_ANCHORED, g.feedL3Reject(400, 902, 500, 10, 500));
        assertEquals(900, g.anchoredLevel, 0);
        // 回到基准附近清零持续计数
        for (int i = 0; i < 4; i++) g.feedL3Reject(400, 900, 500, 10, 500);
        g.feedL3Reject(400, 505, 500, 10, 500);
        assertEquals(L3AcceptanceGuard.L3_REJECTED, g.feedL3Reject(400, 900, 500, 10, 500));
    }

    @Test
    public void gateGuardReanchorsAfterEightFramesBelowTheSubmittedBaseline() {
        L3AcceptanceGuard g = new L3AcceptanceGuard();
        for (int i = 0; i < 7; i++) {
            assertEquals(L3AcceptanceGuard.GATE_CONTINUE, g.feedGateBlocked(480 - i, 500));
        }
        assertEquals(L3AcceptanceGuard.GATE_ANCHORED, g.feedGateBlocked(470, 500));
        assertEquals(470, g.anchoredLevel, 0);
    }

    @Test
    public void bigDeltaWindowRecoversConfirmsRejectsOrTimesOut() {
        BigDeltaWindow w = new BigDeltaWindow();
        w.bigDeltaOpen(400, 100, false);
        assertEquals(BigDeltaWindow.VERDICT_RECOVER, w.bigDeltaFeed(104, 10, 3));
        w.bigDeltaOpen(400, 100, false);
        assertEquals(BigDeltaWindow.VERDICT_PENDING, w.bigDeltaFeed(390, 10, 3));
        assertEquals(BigDeltaWindow.VERDICT_PENDING, w.bigDeltaFeed(395, 10, 3));   // 回弹：计数清零
        assertEquals(BigDeltaWindow.VERDICT_PENDING, w.bigDeltaFeed(380, 10, 3));
        assertEquals(BigDeltaWindow.VERDICT_PENDING, w.bigDeltaFeed(370, 10, 3));
        assertEquals(BigDeltaWindow.VERDICT_CONFIRM, w.bigDeltaFeed(360, 10, 3));
        w.bigDeltaOpen(400, 100, true);
        w.bigDeltaFeed(390, 10, 2);
        assertEquals(BigDeltaWindow.VERDICT_R2_REJECT, w.bigDeltaFeed(380, 10, 2));
        w.bigDeltaOpen(400, 100, false);
        w.bigDeltaSince -= BigDeltaWindow.BIG_DELTA_WINDOW_MS + 1;
        assertEquals(BigDeltaWindow.VERDICT_TIMEOUT, w.bigDeltaFeed(400, 10, 3));
    }

    @Test
    public void autoFeedSwitchGateNeedsHalfInvestedAndEitherTrackAtTarget() {
        AutoFeedSwitchGate g = new AutoFeedSwitchGate();
        assertFalse(g.shouldStartCountdown(600, 0, 500, 10, 0, 0));       // 秤上无重
        assertFalse(g.shouldStartCountdown(250, 0, 500, 10, 0, 250));     // 未过半（须严格大于一半）
        assertTrue(g.shouldStartCountdown(0, 0, 500, 10, 0, 490));        // 物理轨达 total - margin
        assertTrue(g.shouldStartCountdown(0, 0, 500, 0, 0, 499));         // margin 0 按 1 计
        assertFalse(g.shouldStartCountdown(0, 0, 500, 0, 0, 498.5));
        g.establishReference(1000, 100);
        assertFalse(g.shouldAutoSwitch(300, 500, 10, g.f93PhysRef, g.f93AcctBase, 1300));
        assertTrue(g.shouldAutoSwitch(600, 500, 10, g.f93PhysRef, g.f93AcctBase, 1300));   // 账面轨 600-100
        assertTrue(g.investedOverHalf(0, 0, 0));
        assertTrue(g.shouldSwitchNow(3, 3));
        assertFalse(g.shouldSwitchNow(2, 3));
        // 倒计时：连续两帧回落到低位才取消，中间一帧不满足即重新计
        g.resetSessionReference();
        g.markCountdownStart(480);
        assertEquals(AutoFeedSwitchGate.CountdownAction.CONTINUE, g.evaluateCountdown(0, 50, 0, 500, 10, 5));
        assertEquals(AutoFeedSwitchGate.CountdownAction.CONTINUE, g.evaluateCountdown(0, 478, 0, 500, 10, 5));
        assertEquals(AutoFeedSwitchGate.CountdownAction.CONTINUE, g.evaluateCountdown(0, 50, 0, 500, 10, 5));
        assertEquals(AutoFeedSwitchGate.CountdownAction.CANCEL, g.evaluateCountdown(0, 50, 0, 500, 10, 5));
    }

    @Test
    public void shangliaoStabilityGateReportsStableOnceOrSustainedDecline() {
        ShangliaoStabilityGate g = new ShangliaoStabilityGate();
        g.enterPending();
        int[] results = new int[5];
        double[] stable = {1495, 1496, 1495, 1494, 1495};
        for (int i = 0; i < stable.length; i++) {
            results[i] = g.feed(stable[i], 10, 3);
            g.lastReading = stable[i];
        }
        assertEquals("[0, 0, 0, 1, 0]", java.util.Arrays.toString(results));   // 第 3 个相近读数触发，仅一次
        g.reset();
        g.enterPending();
        double[] falling = {1500, 1480, 1460, 1440};
        for (int i = 0; i < falling.length; i++) {
            results[i] = g.feed(falling[i], 10, 3);
            g.lastReading = falling[i];
        }
        assertEquals(ShangliaoStabilityGate.DECLINE_TRIGGERED, results[3]);
        // 更高的峰值重置计数
        g.reset();
        g.lastReading = 100;
        g.windowPeak = 100;
        g.stableCount = 2;
        assertEquals(ShangliaoStabilityGate.CONTINUE, g.feed(120, 10, 3));
        assertEquals(0, g.stableCount);
        assertEquals(120, g.windowPeak, 0);
    }

    @Test
    public void mixingCountdownGateTurnsToUnloadingOnlyOnAClearDrop() {
        MixingCountdownGate g = new MixingCountdownGate();
        assertEquals(MixingCountdownGate.RESULT_NONE, g.classifyFrame(100, 10));
        g.start(1500);
        assertEquals(MixingCountdownGate.RESULT_MIXING_CONSUME, g.classifyFrame(1490, 10));
        assertEquals(MixingCountdownGate.RESULT_TRANSITION_XIALIAO, g.classifyFrame(1489, 10));
        g.start(0);
        assertEquals(MixingCountdownGate.RESULT_MIXING_CONSUME, g.classifyFrame(-50, 10));
        g.stop();
        assertEquals(MixingCountdownGate.RESULT_NONE, g.classifyFrame(0, 10));
    }

    @Test
    public void countdownConfirmGateNeedsThreeFramesAndARiseOverTheBaseline() {
        CountdownConfirmGate g = new CountdownConfirmGate();
        assertEquals(77, g.uiClusterDrivenWeight(10, 77), 0);
        g.countdownBaselineWeight = 500;
        g.feedCountdownWeight(515, 5);
        g.feedCountdownWeight(515, 5);
        assertFalse(g.isCountdownGenuineRise(5, 10, 5));
        g.feedCountdownWeight(515, 5);
        assertTrue(g.isCountdownGenuineRise(5, 10, 5));
        assertFalse(g.isCountdownGenuineRise(5, 10, 20));   // 阈值取 max(countdownRiseKg, W)
        for (int i = 0; i < 5; i++) g.feedCountdownWeight(505, 5);
        assertEquals(5, g.countdownWeights.size());
        assertFalse(g.isCountdownGenuineRise(5, 10, 5));
    }

    @Test
    public void xialiaoStateKeepsOnlyReadingsNearThePeak() {
        XialiaoState s = new XialiaoState();
        s.feedPeakWeight(1000, 10, 3);
        s.feedPeakWeight(985, 10, 3);    // 低于峰值超过容差，丢弃
        s.feedPeakWeight(995, 10, 3);
        s.feedPeakWeight(1000, 10, 3);
        s.feedPeakWeight(1000, 10, 3);   // 超容量丢最早
        assertEquals(java.util.List.of(995.0, 1000.0, 1000.0), s.peakWeights);
        s.peak = 1000;
        assertEquals(1000, s.consumeClusteredPeak(10), 0);
        assertTrue(s.peakWeights.isEmpty());
        s.started = true;
        s.resetPeakState();
        assertEquals(1000, s.peak, 0);
        assertTrue(s.started);
        s.resetAll();
        assertEquals(0, s.peak, 0);
        assertFalse(s.started);
    }
}
