/*
 * Robolectric shadow of Equalizer that keeps band levels and a preset number per effect and
 * answers the parameter reads from them.
 */
package com.velraria.stubs;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the device's equaliser effect (a Robolectric shadow of Equalizer, registered in
 * robolectric.properties): five bands with a -15 dB to +15 dB range whose levels are kept, read
 * back and carried in the effect's properties, as the audio framework does. Robolectric's own
 * effect knows only the band count.
 */
@Implements(Equalizer.class)
public class EqualizerStandIn extends ShadowEqualizer {

    /** Equalizer.PARAM_PROPERTIES, which the platform keeps private. */
    private static final int PARAM_PROPERTIES = 9;
    private static final int[] CENTER_MILLIHERTZ = {60000, 230000, 910000, 3600000, 14000000};
    private final short[] levels = new short[CENTER_MILLIHERTZ.length];
    private short preset = -1;

    private static ByteBuffer wrap(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
    }

    @Implementation
    protected int native_setParameter(int paramSize, byte[] param, int valueSize, byte[] value) {
        ByteBuffer key = wrap(param);
        ByteBuffer in = wrap(value);
        switch (key.getInt(0)) {
            case Equalizer.PARAM_BAND_LEVEL:
                levels[key.getInt(4)] = in.getShort(0);
                break;
            case Equalizer.PARAM_CURRENT_PRESET:
                // Only the preset number is stored and band levels stay unchanged, whereas the
                // platform's equaliser sets the bands to the preset's levels.
                preset = in.getShort(0);
                break;
            case PARAM_PROPERTIES:
                preset = in.getShort(0);
                for (int band = 0; band < levels.length; band++) {
                    levels[band] = in.getShort(4 + 2 * band);
                }
                break;
            default:
                return Equalizer.ERROR_BAD_VALUE;
        }
        return Equalizer.SUCCESS;
    }

    @Implementation
    protected int native_getParameter(int paramSize, byte[] param, int valueSize, byte[] value) {
        ByteBuffer key = wrap(param);
        ByteBuffer out = wrap(value);
        int band = paramSize >= 8 ? key.getInt(4) : 0;
        switch (key.getInt(0)) {
            case Equalizer.PARAM_NUM_BANDS:
                out.putShort((short) levels.length);
                break;
            case Equalizer.PARAM_LEVEL_RANGE:
                out.putShort((short) -1500).putShort((short) 1500);
                break;
            case Equalizer.PARAM_BAND_LEVEL:
                out.putShort(levels[band]);
                break;
            case Equalizer.PARAM_CENTER_FREQ:
                out.putInt(CENTER_MILLIHERTZ[band]);
                break;
            case Equalizer.PARAM_BAND_FREQ_RANGE:
                out.putInt(CENTER_MILLIHERTZ[band] / 2).putInt(CENTER_MILLIHERTZ[band] * 2);
                break;
            case Equalizer.PARAM_CURRENT_PRESET:
                out.putShort(preset);
                break;
            case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                out.putShort((short) 0);
                break;
            case PARAM_PROPERTIES:
                out.putShort(preset).putShort((short) levels.length);
                for (short level : levels) {
                    out.putShort(level);
                }
                break;
            default:
                return Equalizer.ERROR_BAD_VALUE;
        }
        return out.position();
    }
}
