/*
 * Plays short prerecorded clips for keypad-style input: digits, a point, operators and commands.
 * Once AudioEngine is initialized, initSounds loads 22 raw clips into a SoundPool, keyed 0 to 21
 * in a SparseIntArray. playKey maps a text key to one of those slots, and playSound starts it and
 * remembers the stream so stop and destroy can halt it.
 */
package cc.dormerex.lib_audio.speak;

import android.app.Activity;
import android.app.Application;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import cc.dormerex.lib_audio.AudioEngine;
import cc.dormerex.lib_audio.R;

public class NumberSpeak implements SpeakEngine {

    private Activity activity;
    private SoundPool soundPool;
    /**
     * Maps a slot index to the sound ID returned by SoundPool.load. playKey produces the slot
     * numbers.
     */
    private SparseIntArray soundIds;
    /**
     * Only the most recently started stream is kept, so stop and destroy halt just that one.
     */
    private int streamId;

    public NumberSpeak(Activity activity){
        this.activity = activity;
        initSounds();
    }

    public boolean isReady(){
        return soundPool!=null;
    }

    private void initSounds(){
        if(!AudioEngine.isInitialized()){
            return;
        }
        if(soundPool==null) {
            // At most 14 streams may play at once. The audio attributes route playback as the
            // legacy music stream.
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(14)
                    .setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC)
                            .build())
                    .build();
            Application app = activity.getApplication();
            soundIds = new SparseIntArray();
            // load is asynchronous and returns an ID at once, so a play issued before a clip has
            // finished loading may produce no sound.
            soundIds.put(0, soundPool.load(app, R.raw.bdtts_emotion_1, 1));
            soundIds.put(1, soundPool.load(app, R.raw.bdtts_emotion_2, 1));
            soundIds.put(2, soundPool.load(app, R.raw.bdtts_emotion_3, 1));
            soundIds.put(3, soundPool.load(app, R.raw.bdtts_emotion_4, 1));
            soundIds.put(4, soundPool.load(app, R.raw.bdtts_emotion_5, 1));
            soundIds.put(5, soundPool.load(app, R.raw.bdtts_emotion_6, 1));
            soundIds.put(6, soundPool.load(app, R.raw.bdtts_emotion_7, 1));
            soundIds.put(7, soundPool.load(app, R.raw.bdtts_emotion_8, 1));
            soundIds.put(8, soundPool.load(app, R.raw.bdtts_emotion_9, 1));
            soundIds.put(9, soundPool.load(app, R.raw.bdtts_emotion_10, 1));
            soundIds.put(10, soundPool.load(app, R.raw.bdtts_emotion_point, 1));
            soundIds.put(11, soundPool.load(app, R.raw.bdtts_emotion_delete, 1));
            soundIds.put(12, soundPool.load(app, R.raw.beep, 1));
            soundIds.put(13, soundPool.load(app, R.raw.bdtts_emotion_clr, 1));
            soundIds.put(14, soundPool.load(app, R.raw.bdtts_emotion_plus, 1));
            soundIds.put(15, soundPool.load(app, R.raw.bdtts_emotion_minus, 1));
            soundIds.put(16, soundPool.load(app, R.raw.bdtts_emotion_times, 1));
            soundIds.put(17, soundPool.load(app, R.raw.bdtts_emotion_divide, 1));
            soundIds.put(18, soundPool.load(app, R.raw.bdtts_emotion_parentheses, 1));
            soundIds.put(19, soundPool.load(app, R.raw.bdtts_emotion_equal, 1));
            soundIds.put(20, soundPool.load(app, R.raw.bdtts_emotion_clear, 1));
            soundIds.put(21, soundPool.load(app, R.raw.bdtts_emotion_confirm, 1));

        }
    }

    private boolean ensureReady(){
        initSounds();
        return isReady() ;
    }

    /**
     * Symbols and words, in English or Chinese, map to fixed slots. Anything else is parsed as a
     * number, so "7" plays slot 7.
     */
    private void playKey(String key){
        Integer index;
        try{
            if(".".equals(key)||"点".equals(key)){
                index = 10;
            }
            else if("del".equals(key)||"delete".equals(key)||"删除".equals(key)){
                index = 11;
            }
            else if("clr".equals(key)||"clear".equals(key)||"清空".equals(key)){
                index = 13;
            }
            else if("plus".equals(key)||"加".equals(key)||"+".equals(key)){
                index = 14;
            }
            else if("minus".equals(key)||"减".equals(key)||"-".equals(key)){
                index = 15;
            }
            else if("times".equals(key)||"乘".equals(key)||"*".equals(key)||"×".equals(key)){
                index = 16;
            }
            else if("divide".equals(key)||"除".equals(key)||"/".equals(key)){
                index = 17;
            }
            else if("parentheses".equals(key)||"brackets".equals(key)||"括号".equals(key)){
                index = 18;
            }
            else if("confirm".equals(key)||"确认".equals(key)){
                index = 21;
            }
            else if("beep".equals(key)){
                index = 12;
            }
            else {
                // A non-numeric or null key throws NumberFormatException here, and the catch turns
                // it into null so nothing is played.
                index = Integer.valueOf(key);
            }

        }catch (Exception e){
            e.printStackTrace();
            index = null;
        }
        if(index==null) return;
        playSound(index);
    }

    /**
     * For a slot outside 0 to 21, SparseIntArray.get returns its default 0, which is never an ID
     * returned by load.
     */
    private void playSound(int index){
        try{
            // Plays at full left and right volume, with priority 0, no loop and normal rate.
            streamId = soundPool.play(soundIds.get(index), 1,1,0,0,1);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void speak(String text, SpeakParams params) {
        // The key sound for text is played; of params only the listener is used, told once it started.
        this.speakDefault(text);
        if (params.listener != null) {
            params.listener.onSuccess();
        }
    }

    @Override
    public void speakDefault(String text) {
        // Loads the clips lazily if the engine was constructed before AudioEngine was initialized.
        if(!ensureReady()) {
            return;
        }
        playKey(text);
    }

    @Override
    public SpeakParams createParams(Float speed, Float pitch, Float volume, String voice, SpeakListener listener) {
        // All but the listener are ignored. The result holds the current shared SpeakParams defaults.
        return new SpeakParams(null,null,null,null,listener);
    }

    @Override
    public void destroy() {
        // After release the pool is nulled, so the next speak reloads every clip.
        if(isReady()){
            soundPool.stop(streamId);
            soundPool.release();
            soundPool = null;
        }
    }

    @Override
    public void stop() {
        if(isReady()){
            soundPool.stop(streamId);
        }
    }
}
