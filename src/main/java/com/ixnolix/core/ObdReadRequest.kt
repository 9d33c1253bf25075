package com.ixnolix.core

/**
 * OBD-II requests the app sends: command is the ELM327 text, pid the PID echoed in the reply, null
 * for the modes that carry none. The freeze-frame requests ask Mode 02 for frame 0, so their replies
 * repeat the frame byte after the PID.
 */
enum class ObdReadRequest(val command: String, val pid: Int?) {
    ENGINE_RPM("010C", 0x0C),
    VEHICLE_SPEED("010D", 0x0D),
    COOLANT_TEMPERATURE("0105", 0x05),
    ENGINE_LOAD("0104", 0x04),
    CONTROL_MODULE_VOLTAGE("0142", 0x42),
    MONITOR_STATUS("0101", 0x01),
    /**
     * Modes 03 and 04 take no PID, so pid is null for both.
     */
    STORED_TROUBLE_CODES("03", null),
    CLEAR_TROUBLE_CODES("04", null),
    /**
     * In Mode 02, PID 02 asks for the code that caused the freeze frame to be stored.
     */
    FREEZE_DTC("020200", 0x02),
    FREEZE_RPM("020C00", 0x0C),
    FREEZE_SPEED("020D00", 0x0D),
    FREEZE_COOLANT("020500", 0x05),
    FREEZE_LOAD("020400", 0x04),
}
