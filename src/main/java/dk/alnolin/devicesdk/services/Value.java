package dk.alnolin.devicesdk.services;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dk.alnolin.devicesdk.bluetooth.V3.ModeInformation;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Used to describe a value in raw, significant and percentage form
 */
public class Value {
    private static final String valueFormatDefaultDelimiter = ";";

    @NonNull
    public final ModeInformation modeInformation;
    /**
     * These spans are the divisor and multiplier of the linear raw mapping in convertOneRawValue.
     * A zero raw span makes every conversion divide by zero.
     */
    private final float valueRangeMinMaxRaw;
    private final float valueRangeMinMaxPct;
    private final float valueRangeMinMaxSI;

    /**
     * @brief All of the dataset values of the mode expressed as Raw values
     */
    @Nullable
    public final List<Number> rawValues;

    /**
     * @brief All of the dataset values of the mode expressed as Percentage values
     */
    @NonNull
    public final List<Number> pctValues;

    /**
     * @brief All of the dataset values of the mode expressed in "Real units" (SI)
     */
    @NonNull
    public final List<Number> SIValues;

    /**
     * @brief The value expressed as Raw value of the first dataset in mode
     */
    public Number raw = 0;

    /**
     * @brief The value expressed as Percentage value of the first dataset in mode
     */
    public Number pct = 0;

    /**
     * @brief The value expressed as "Real units" (SI) of the first dataset in mode
     */
    public Number SI = 0;

    /**
     * Copies the three lists so SetSingleRawValue on one object does not show in the other.
     * modeInformation is shared, not copied.
     */
    Value(Value value) {
        modeInformation = value.modeInformation;
        valueRangeMinMaxRaw = value.valueRangeMinMaxRaw;
        valueRangeMinMaxPct = value.valueRangeMinMaxPct;
        valueRangeMinMaxSI = value.valueRangeMinMaxSI;

        rawValues =  value.rawValues == null ? null : new ArrayList<>(value.rawValues);
        pctValues =  value.pctValues == null ? null : new ArrayList<>(value.pctValues);
        SIValues = value.SIValues == null ? null : new ArrayList<>(value.SIValues);
        raw = value.raw;
        pct = value.pct;
        SI = value.SI;
    }

    /**
     * @brief Creates a Value object with values expressed in raw, significant and percentage form.
     * @note The percentage and SI values are calculated from the raw values using the ranges
     * of the supplied ModeInformation.
     * @param rawValues
     * @param modeInformation
     */
    public Value(@Nullable List<Number> rawValues, @NonNull ModeInformation modeInformation) {
        this.modeInformation = modeInformation;

        valueRangeMinMaxRaw = modeInformation.maxRaw-modeInformation.minRaw;
        valueRangeMinMaxPct = modeInformation.maxPct-modeInformation.minPct;
        valueRangeMinMaxSI = modeInformation.maxSI-modeInformation.minSI;

        // Empty or null input leaves raw, pct and SI at 0 with empty lists. valueFrom never
        // reaches this branch because it returns null for that case.
        if (rawValues != null && rawValues.size() > 0) {
            // The caller's list is kept as is, so later SetSingleRawValue calls write into it.
            this.rawValues = rawValues;
            this.pctValues = convertRawToPct();
            this.SIValues = convertRawToSI();
            raw = this.rawValues.get(0);
            pct = this.pctValues.get(0);
            SI = this.SIValues.get(0);
        } else {
            this.rawValues = new ArrayList<>();
            this.pctValues = new ArrayList<>();
            this.SIValues = new ArrayList<>();
        }
    }


    /**
     * @brief Helper method for ensuring valid input to constructor
     * @param rawValues
     * @param modeInformation
     */
    @Nullable
    public static Value valueFrom(@Nullable List<Number> rawValues, @Nullable ModeInformation modeInformation) {

        if((modeInformation == null ) || (rawValues == null) || (rawValues.size() <= 0)) {
            return null;
        }

        return new Value(rawValues, modeInformation);
    }

    /**
     * index must be below the list size, which is valueFormatDataSetCount after padding.
     * ArrayList.set throws for anything beyond it.
     */
    void SetSingleRawValue(int index, Number singleRawIn)
    {
        // We must size up for index
        if (rawValues.size() == 0) {
            // Only an empty Value is padded, with a zero for every dataset. A list that already
            // has entries is never grown.
            int dataSetCount = modeInformation.valueFormatDataSetCount;
            rawValues.addAll(Collections.nCopies(dataSetCount, 0));
            pctValues.addAll(Collections.nCopies(dataSetCount, 0));
            SIValues.addAll(Collections.nCopies(dataSetCount, 0));
        }

        Number singlePctIn = convertOneRawValue(valueRangeMinMaxPct, modeInformation.minPct, modeInformation.maxPct, singleRawIn.floatValue());
        Number singleSIIn = convertRawToSI(singleRawIn.floatValue());

        rawValues.set(index, singleRawIn);
        pctValues.set(index, singlePctIn);
        SIValues.set(index, singleSIIn);

        // Index 0 also updates the scalar fields, so they keep mirroring the first dataset.
        if (index == 0) {
            raw = singleRawIn;
            pct = singlePctIn;
            SI = singleSIIn;
        }
    }

    /**
     * @brief Description method to print all raw value datasets for the mode of this Value object
     * @return a descriptive string containing all raw values as {value1};{value2}...<symbol>
     */
    @NonNull
    public String rawDescription() {
        return descriptionForValues(rawValues, valueFormatDefaultDelimiter, true);
    }

    /**
     * @brief Description method to print all percentage value datasets for the mode of this Value object
     * @return a descriptive string containing all percentage values as {value1};{value2}...%
     */
    @NonNull
    public String pctDescription() {
        return descriptionForValues(pctValues, valueFormatDefaultDelimiter, false) + "%";
    }

    /**
     * @brief Description method to print all "real unit" (SI) value datasets for the mode of this Value object
     * @return a descriptive string containing all "real unit" values as {value1};{value2}...<symbol>
     */
    @NonNull
    public String SIDescription() {
       return descriptionForValues(SIValues, valueFormatDefaultDelimiter, true);
    }

    public String descriptionForValues(@Nullable List<Number> values, @Nullable String dsetDelimiter, boolean includeSymbol) {
        String desc = "";

        // A null or empty list yields an empty string, so pctDescription then returns just "%".
        if (values != null && values.size() > 0) {
            int decimals = modeInformation.valueFormatDecimals;
            int numbers = modeInformation.valueFormatFigures;

            // Loops over the mode's dataset count, not the list size, so values needs at least
            // that many entries.
            for (int i = 0; i < modeInformation.valueFormatDataSetCount; i++) {
                if (i > 0) {
                    desc += dsetDelimiter;
                }

                Number value = values.get(i);
                // Builds a zero-padded width.precision pattern. Figures 5 and decimals 1 give
                // "%05.1f", so 3.14 prints as "003.1". The pattern takes ASCII digits, so it is built
                // in Locale.ROOT; the default locale may print the point as a comma.
                String formatString = "%0" + String.format(Locale.ROOT, "%d.%d", numbers, decimals) + "f";
                desc += String.format(Locale.getDefault(), formatString, value.doubleValue());
            }

            if (includeSymbol && modeInformation.symbol != null && modeInformation.symbol.length() > 0) {
                desc += String.format(Locale.getDefault(), " %s", modeInformation.symbol);
            }
        }
        return desc;
    }

    @NonNull
    @Override
    public String toString() {
        return "Value{" +
                "modeInformation=" + modeInformation +
                ", valueRangeMinMaxRaw=" + valueRangeMinMaxRaw +
                ", valueRangeMinMaxPct=" + valueRangeMinMaxPct +
                ", valueRangeMinMaxSI=" + valueRangeMinMaxSI +
                ", rawValues=" + rawValues +
                ", pctValues=" + pctValues +
                ", SIValues=" + SIValues +
                ", raw=" + raw +
                ", pct=" + pct +
                ", SI=" + SI +
                '}';
    }

    private Number convertRawToPct(float raw) {
        return convertOneRawValue(valueRangeMinMaxPct, modeInformation.minPct, modeInformation.maxPct, raw);
    }

    private Number convertRawToSI(float raw) {
        return convertOneRawValue(valueRangeMinMaxSI, modeInformation.minSI, modeInformation.maxSI, raw);
    }

    @NonNull
    private  List<Number> convertRawToPct() {
        return convertRaw(valueRangeMinMaxPct, modeInformation.minPct, modeInformation.maxPct);
    }

    @NonNull
    private List<Number> convertRawToSI() {
        return convertRaw(valueRangeMinMaxSI, modeInformation.minSI, modeInformation.maxSI);
    }

    @NonNull
    private  List<Number> convertRaw(float valueRangeMinMax, float minPctSIValue, float maxPctSIValue) {
        List<Number> convertedValues;
        if (rawValues != null) {
            convertedValues = new ArrayList<>(rawValues.size());
            for (Number raw : rawValues) {
                convertedValues.add(convertOneRawValue(valueRangeMinMax, minPctSIValue, maxPctSIValue, raw));
            }
        } else {
            LDSDKLogger.w("Could not convert raw values with since list of values is null!");
            // This empty list is immutable, so callers must not add to the result.
            convertedValues = Collections.emptyList();
        }
        return convertedValues;
    }

    private float convertOneRawValue(float valueRangeMinMax, float minPctSIValue, float maxPctSIValue, Number raw) {
        // Maps [minRaw, maxRaw] linearly onto [min, max], then clamps. Example: raw 0–1024 onto
        // pct 0–100 turns 512 into 512*100/1024+0 = 50, and 2048 gives 200, clamped to 100. With a
        // zero raw span, a raw equal to minRaw gives NaN, which becomes 0. Other raws give
        // ±Infinity, which clamps to an end of a positive output span.
        float convertedRaw = ((raw.floatValue() - modeInformation.minRaw) * valueRangeMinMax) / valueRangeMinMaxRaw + minPctSIValue;
        if (Float.isNaN(convertedRaw)) {
            convertedRaw = 0;
        } else if (convertedRaw > maxPctSIValue) {
            convertedRaw = maxPctSIValue;
        } else if (convertedRaw < minPctSIValue) {
            convertedRaw = minPctSIValue;
        }
        return convertedRaw;
    }
}
