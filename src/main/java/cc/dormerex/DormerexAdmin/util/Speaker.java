package cc.dormerex.DormerexAdmin.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import cc.dormerex.DormerexAdmin.R;

/**
 * Plays the new-order alert through a SoundPool. The clip is loaded once in the constructor and
 * later looked up by a fixed internal id.
 */
public class Speaker {

    private static final int ID_NEW_ORDER = 0;

    private SoundPool pool = new SoundPool(11, AudioManager.STREAM_MUSIC, 100);
    /**
     * Maps this class's own ids to the sound ids that SoundPool returns from load.
     */
    private SparseIntArray soundIds = new SparseIntArray();

    public Speaker(Context context) {
        soundIds.put(ID_NEW_ORDER, pool.load(context.getApplicationContext(),
            R.raw.order_notify, 1));
    }

    //  全新订单提醒
    public void newOrder() {
        playSound(soundIds.get(ID_NEW_ORDER));
    }

    private void playSound(int soundId) {
        // Plays at full volume on both channels, with priority 0, no looping and normal rate.
        pool.play(soundId, 1, 1, 0, 0, 1);
    }

}
