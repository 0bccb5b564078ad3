/*
 * Stand-in for the render engine's stabilizer of a single picture (see BMGStabilizer).
 */
package com.melsatra.arvbmg.render.gyro;

public class BMGSingleGyroStabilizer extends BMGStabilizer {
}
