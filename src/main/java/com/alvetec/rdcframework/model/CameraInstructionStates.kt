/*
 * Numbers the camera instruction states and maps an integer id back to its state.
 */
package com.alvetec.rdcframework.model

enum class CameraInstructionStates(val stateId: Int)
{
    INSTRUCTION_STATE_NORMAL(0),
    INSTRUCTION_STATE_STEP1(1),
    INSTRUCTION_STATE_STEP2(2),
    INSTRUCTION_STATE_STEP3(3),
    INSTRUCTION_STATE_STEP4(4),
    INSTRUCTION_STATE_BW_NORMAL(5),
    INSTRUCTION_STATE_BW_PREVIEW_1(6),
    INSTRUCTION_STATE_BW_PREVIEW_2(7);

    companion object
    {
        private val stateMap = HashMap<Int, CameraInstructionStates>()
        init
        {
            // Filled once, when the companion loads, from each entry's id.
            entries.forEach { state -> stateMap[state.stateId] = state }
        }
        fun fromId(step: Int): CameraInstructionStates
        {
            // Unknown ids fall back to the normal state, so fromId(9) and fromId(-1) both return
            // INSTRUCTION_STATE_NORMAL.
            return stateMap[step] ?: INSTRUCTION_STATE_NORMAL
        }
    }
}
