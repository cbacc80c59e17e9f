package device.sdk;

import device.common.DecodeResult;

/**
 * Stand-in for the scanner SDK of Janam's XG200 (packages device.sdk, device.common), which no
 * registry serves: its scan manager, with only the members builtinreaders.JanamXG200Reader calls.
 * There is no scan engine here: every setting reads 0 (off) and writes are dropped, nothing
 * decodes, and getting a result leaves it as a failed read.
 */
public class ScanManager {

    public ScanManager() {
    }

    public int aDecodeGetResultType() {
        return 0;
    }

    public void aDecodeSetResultType(int value) {
    }

    public int aDecodeGetTriggerMode() {
        return 0;
    }

    public void aDecodeSetTriggerMode(int value) {
    }

    public int aDecodeGetDecodeEnable() {
        return 0;
    }

    public void aDecodeSetDecodeEnable(int value) {
    }

    public int aDecodeGetBeepEnable() {
        return 0;
    }

    public void aDecodeSetBeepEnable(int value) {
    }

    public int aDecodeGetLedEnable() {
        return 0;
    }

    public void aDecodeSetLedEnable(int value) {
    }

    public int aDecodeGetVibratorEnable() {
        return 0;
    }

    public void aDecodeSetVibratorEnable(int value) {
    }

    public int aDecodeGetVibratorSuccessInterval() {
        return 0;
    }

    public void aDecodeSetVibratorSuccessInterval(int value) {
    }

    public int aDecodeGetVibratorFailInterval() {
        return 0;
    }

    public void aDecodeSetVibratorFailInterval(int value) {
    }

    public int aDecodeGetAimOn() {
        return 0;
    }

    public void aDecodeSetAimOn(int value) {
    }

    public int aDecodeGetIllumOn() {
        return 0;
    }

    public void aDecodeSetIllumOn(int value) {
    }

    public int aDecodeGetTriggerEnable() {
        return 0;
    }

    public void aDecodeSetTriggerEnable(int value) {
    }

    public void aDecodeSetTriggerOn(int value) {
    }

    public int aDecodeSymGetEnable(int symbologyId) {
        return 0;
    }

    public void aDecodeSymSetEnable(int symbologyId, int enable) {
    }

    /** Nothing is decoded: the result stays a failed read. */
    public void aDecodeGetResult(DecodeResult result) {
    }
}
