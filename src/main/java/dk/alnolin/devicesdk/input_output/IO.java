/*
 * Declares the command surface for talking to a connected hub. Every write or read method is
 * abstract, so a subclass decides how each request is encoded and sent. The only concrete behavior
 * is listener bookkeeping: register, unregister and reset are forwarded to the one
 * IoCallbackHelper each instance owns. Many methods end with the same three arguments,
 * commandFeedback, executeImmediately and requestFeedbackKey, which the shorter overloads leave
 * out.
 */
package dk.alnolin.devicesdk.input_output;

import android.support.annotation.NonNull;

import dk.alnolin.devicesdk.bluetooth.IoCallbackHelper;
import dk.alnolin.devicesdk.bluetooth.LegoBluetoothDevice;
import dk.alnolin.devicesdk.bluetooth.V3.messages.HubAction;
import dk.alnolin.devicesdk.device.LegoDevice;

import java.util.ArrayList;

public abstract class IO {

    /**
     * Created by the instance initializer and never reassigned, so it exists before any
     * constructor body runs, a subclass constructor included, and every listener call reaches the
     * same helper.
     */
    protected final IoCallbackHelper callbackHelper;
    /**
     * Never assigned in this class, so it stays null until a subclass or code in the same package
     * sets it.
     */
    protected LegoBluetoothDevice associatedDevice;

    {
        callbackHelper = new IoCallbackHelper();
    }

    public IO() {
    }

    public void registerCallbackListener(@NonNull IOCallbackListener listener) {
        callbackHelper.registerCallbackListener(listener);
    }

    public void unregisterCallbackListener(@NonNull IOCallbackListener listener) {
        callbackHelper.unregisterCallbackListener(listener);
    }

    /**
     * Clears only what the callback helper holds and leaves associatedDevice as it is.
     */
    public void reset() {
        callbackHelper.reset();
    }

    /**
     * Hub-wide commands: unlike the port commands below, they take no port or device id.
     */
    public abstract void writeFirmwareUpdateRestartInBootMode();
    public abstract void writeRequestHubPropertyUpdate(LegoDevice.DeviceValueUpdateType updateType);
    public abstract void writeRequestHubPropertyReset(LegoDevice.DeviceValueResetType resetType);
    public abstract void writeEnableHubPropertyUpdate(boolean enable, LegoDevice.DeviceValueEnableUpdateType updateType);
    public abstract void writeRequestHubAlertUpdate(LegoDevice.DeviceValueUpdateType updateType);
    public abstract void writeEnableHubAlertUpdate(boolean enable, LegoDevice.DeviceValueEnableUpdateType updateType);
    public abstract void writeAction(HubAction action);
    public abstract void writeActivateBehaviorNo(int no, int behavior, boolean commandFeedback, boolean executeImmediately, int requestFeedbackKey);
    public abstract void writeDeactivateActiveBehavior(int behavior, boolean commandFeedback, boolean executeImmediately, int requestFeedbackKey);

    public abstract void writeColorIndex(int colorPairIndex, int portId);

    /**
     * Full form of the color-index command; the two-argument overload above leaves out the
     * which-color and feedback arguments.
     */
    public abstract void writeColorIndex(int colorPairIndex, int portId, int whichColorInGroup, boolean commandFeedback, boolean executeImmediately, int requestFeedbackKey);

    public abstract void writeColor(int red, int green, int blue, int portId);

    public abstract void writeColor(int red, int green, int blue, int portId, boolean commandFeedback, boolean executeImmediately, int requestFeedbackKey);

    /**
     * The single-motor variants differ from the dual overloads further down only by argument
     * count. For example, writeMotorSpeed here takes 7 arguments and the dual one takes 8, so
     * adding or dropping an int silently selects the other overload.
     */
    public abstract void writeMotorSpeed(int percent, int percentPower, int setupBitmask, int ioDeviceId, boolean commandFeedback, boolean executeImmediately, int requestFeedbackKey);

    public abstract void writeMotorSpeedToPos(int degreeAbs, int percent, int percentPower, int endState, int setupBitmask, int ioDeviceId, boolean commandFeedback, boolean executeImmediately, int requestFeedbackKey);

    public abstract void writeMotorSpeedForTime(int msRelative, int percent, int percentPower, int endState, int setupBitmask, int ioDeviceId, boolean commandFeedback, boolean executeImmediately, int requestFeedbackKey);

    public abstract void writeMotorSpeedForDegrees(int degreesRelative, int percent, int percentPower, int endState, int setupBitmask, int ioDeviceId, boolean commandFeedback, boolean executeImmediately, int requestFeedbackKey);

    /**
     * writeMotorPower has three overloads: (power, portId), the dual (powerFirst, powerSecond,
     * ...) form, and the single-power form with feedback flags further down.
     */
    public abstract void writeMotorPower(int power, int portId);

    public abstract void writePiezoToneFrequency(int frequencyInHz, int msDuration, int portId);

    public abstract void writePiezoToneStop(int portId);

    public abstract void writeData(byte[] data, int portId);

    public abstract void writeData(byte[] data, int portId, boolean commandFeedback, boolean executeImmediately, int requestFeedbackKey);

    public abstract void writeInputFormat(InputFormat inputFormat, int portId);

    public abstract void writeDirectForMode(int mode, byte[] data, int portId, boolean commandFeedback, boolean executeImmediately, int requestFeedbackKey);

    public abstract void writeInitiateCombinedInputFormatSetup(int portId);

    /**
     * Takes the value list as an ArrayList rather than a List, so callers must pass that concrete
     * type.
     */
    public abstract void writeCombinedInputFormatSetupForCombinationIndex(int combinationIndex, ArrayList<Integer> values, int portId);

    public abstract void writeFinalizeCombinedInputFormatSetupWithMultiUpdateEnabled(boolean multiUpdateEnabled, int portId);

    public abstract void writeResetCombinedInputFormatSetup(int portId);

    /**
     * Reads return void, so no result comes back through the return value of the call itself.
     */
    public abstract void readInputFormat(int portId);

    public abstract void readValueForPortID(int portId);

    public abstract void resetStateForPortID(int portId);


    // Overloads taking one value per motor of a combined (dual) motor port
    abstract public void writeMotorSpeed(int percentFirst, int percentSecond, int percentPower, int setupBitmask, int ioDeviceId, boolean commandFeedback, boolean executeImmediately, int requestFeedbackKey);

    abstract public void writeMotorSpeedToPos(int degreeAbsFirst, int degreeAbsSecond, int percent, int percentPower, int endState, int setupBitmask, int ioDeviceId, boolean commandFeedback, boolean executeImmediately, int requestFeedbackKey);

    abstract public void writeMotorSpeedForTime(int msRelative, int percentFirst, int percentSecond, int percentPower, int endState, int setupBitmask, int ioDeviceId, boolean commandFeedback, boolean executeImmediately, int requestFeedbackKey);

    abstract public void writeMotorSpeedForDegrees(int degreesRelative, int percentFirst, int percentSecond, int percentPower, int endState, int setupBitmask, int ioDeviceId, boolean commandFeedback, boolean executeImmediately, int requestFeedbackKey);

    abstract public void writeMotorPower(int powerFirst, int powerSecond, int ioDeviceId, boolean commandFeedback, boolean executeImmediately, int requestFeedbackKey);

    /**
     * Takes a single power with feedback flags, even though it sits among the dual-motor
     * overloads; its five arguments keep it apart from the dual form's six.
     */
    abstract public void writeMotorPower(int power, int ioDeviceId, boolean commandFeedback, boolean executeImmediately, int requestFeedbackKey);

    abstract public void writeMotorEncoderPreset(int degreeAbsFirst, int degreeAbsSecond, int ioDeviceId, boolean commandFeedback, boolean executeImmediately, int requestFeedbackKey);

    abstract public void writeMotorAccelerationDuration(int msAccelerationDuration, int speedLimitIndex, int ioDeviceId, boolean commandFeedback, boolean executeImmediately, int requestFeedbackKey);

    abstract public void writeMotorDecelerationDuration(int msDecelerationDuration, int speedLimitIndex, int ioDeviceId, boolean commandFeedback, boolean executeImmediately, int requestFeedbackKey);
}
