/*
 * Reads the device's power profile by reflection on the framework class
 * com.android.internal.os.PowerProfile, which is not part of the public SDK. The constructor
 * builds one profile instance for a Context. Each getter then looks up a method by name, invokes
 * it on that instance and turns the result into a Java number through its string form.
 */
package sensors;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PowerProfileReader {
    /**
     * Component keys that can be passed to getAveragePower.
     */
    public static final String[] POWER_COMPONENTS = {
            "radio.scanning",
            "radio.active",
            "screen.full",
            "dsp.video",
            "radio.on",
            "screen.on",
            "cpu.speeds",
            "bluetooth.at",
            "bluetooth.on",
            "bluetooth.active",
            "gps.on",
            "wifi.active",
            "wifi.on",
            "wifi.scan",
            "cpu.active",
            "cpu.awake",
            "cpu.idle",
            "none"
    };

    /**
     * This initializer runs before the constructor body, so a missing class surfaces as the
     * ClassNotFoundException the constructor declares.
     */
    private Class<?> profileClass = Class.forName("com.android.internal.os.PowerProfile");
    private Object profile;

    public PowerProfileReader(Context context) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        profile = profileClass.getDeclaredConstructor(Context.class).newInstance(context);
    }

    public double getBatteryCapacity() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method getBatteryCapacity = profileClass.getMethod("getBatteryCapacity");
        getBatteryCapacity.setAccessible(true);
        Object batteryCapacity = getBatteryCapacity.invoke(profile);
        return Double.valueOf(batteryCapacity.toString());
    }

    /**
     * A failure inside the invoked method arrives wrapped in InvocationTargetException. Parsing
     * the result's toString lets any numeric return type convert to a double.
     */
    public double getAveragePower(String component) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method getAveragePower = profileClass.getMethod("getAveragePower", String.class);
        getAveragePower.setAccessible(true);
        Object averagePower = getAveragePower.invoke(profile, component);
        return Double.valueOf(averagePower.toString());
    }

    public int getNumSpeedSteps() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method getNumSpeedSteps = profileClass.getMethod("getNumSpeedSteps");
        Object numSpeedSteps = getNumSpeedSteps.invoke(profile);
        return Integer.valueOf(numSpeedSteps.toString());
    }

}
