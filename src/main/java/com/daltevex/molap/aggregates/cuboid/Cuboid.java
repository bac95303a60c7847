package com.daltevex.molap.aggregates.cuboid;

import com.daltevex.molap.aggregates.cube.Cube;
import com.daltevex.molap.aggregates.cube.Dimensions;

/**
 * A cube grouped by some of its dimensions.
 */
public class Cuboid {

    /**
     * The value a group holds for a dimension the cuboid does not group by.
     */
    public static final Object ALL = new Object() {
        @Override
        public String toString() {
            return "ALL";
        }
    };

    private final Cube cube;

    private final Dimensions dimensions;

    /**
     * @param dimensions the cube's dimensions to group by
     */
    public Cuboid(Cube cube, Dimensions dimensions) {
        this.cube = cube;
        this.dimensions = dimensions;
    }

    public Cube getCube() {
        return cube;
    }

    public Dimensions getDimensions() {
        return dimensions;
    }
}
