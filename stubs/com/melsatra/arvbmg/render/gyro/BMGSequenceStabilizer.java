/*
 * Stand-in for the render engine's stabilizer of a video's gyro sequence (see BMGStabilizer).
 */
package com.melsatra.arvbmg.render.gyro;

public class BMGSequenceStabilizer extends BMGStabilizer {
}
