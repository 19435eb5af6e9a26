package com.dralaren.shaftreaction.shaft

/**
 * 실시간 스트림에서 작동 단계(Phase)를 판정한다.
 * - Lifting→Lowering: 누적 최대압력이 [minPeakBar] 이상일 때, 최대압력 대비 [dropRatio] 비율 하락과
 *   [minDropBar] 하락 중 더 큰 값 이상 이탈한 샘플이 [confirmSamples] 개 연속되면 전이
 * - Lowering 에서는 [reset] 전까지 그대로 유지
 */
class PhaseDetector(
    private val minPeakBar: Double = 20.0,
    private val minDropBar: Double = 10.0,
    private val dropRatio: Double = 0.02,
    private val confirmSamples: Int = 2,
) {
    /** 현재 추정 작동 단계. */
    var phase: Phase = Phase.LIFTING
        private set

    /** 현재 1회 측정의 누적 최대 압력 (bar). */
    var peakBar: Double = 0.0
        private set

    private var below = 0

    /** 다음 측정을 위해 초기 상태(상승, 피크 0)로 되돌린다. */
    fun reset() {
        phase = Phase.LIFTING
        peakBar = 0.0
        below = 0
    }

    /** 샘플 한 개를 반영하고 현재 단계를 반환한다. NaN/무한대 압력은 무시한다. */
    fun update(pressureBar: Double): Phase {
        // Once LOWERING, samples are ignored and peakBar stays frozen until reset().
        if (phase == Phase.LOWERING || !pressureBar.isFinite()) return phase
        if (pressureBar > peakBar) {
            peakBar = pressureBar
            // A new peak restarts the count, so only consecutive drops reach confirmSamples.
            below = 0
        } else {
            // 피크가 minPeakBar 이상이고, 비율 하락과 최소 하락폭 중 더 큰 값 이상 이탈.
            below = if (peakBar >= minPeakBar &&
                peakBar - pressureBar >= maxOf(minDropBar, peakBar * dropRatio)
            ) below + 1 else 0
            if (below >= confirmSamples) {
                phase = Phase.LOWERING // 연속 이탈 샘플 수 충족 시 감압 전이
            }
        }
        return phase
    }
}
