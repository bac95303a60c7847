package com.daltevex.type.convert;

/**
 * Converts a column with the first of its converters that takes all its values.
 */
public class AutoConverter {

    private final TypeConverter[] converters;

    public AutoConverter(TypeConverter... converters) {
        this.converters = converters;
    }

    /**
     * @return true when the column changed, false when no converter takes it or it has the
     * first taker's type already
     */
    public boolean convert(TypeConverter.Input input, TypeConverter.Output output) {
        for (TypeConverter converter : converters) {
            if (converter.isConvertable(input)) {
                if (converter.getType() == input.getType()) {
                    return false;
                }
                output.setType(converter.convert(input, output));
                return true;
            }
        }
        return false;
    }
}
