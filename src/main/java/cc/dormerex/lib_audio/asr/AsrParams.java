/*
 * Bundles the settings for one recognition session, filling each field the caller leaves null from
 * class-wide defaults. setDefaults can change those defaults for every later instance. toKey turns
 * the settings into a string so an engine can tell whether they changed since it last applied
 * them.
 */
package cc.dormerex.lib_audio.asr;

public class AsrParams {

    public String mode;
    public String language;
    public String dialect;
    public int silenceTimeout;
    public int speechTimeout;
    public int vadMode;
    public int maxDuration;
    public int punctuation;

    /**
     * Shared by all instances. Changes affect only objects built afterwards.
     */
    private static String defaultMode = "plain";
    private static String defaultLanguage = "zh_cn";
    private static String defaultDialect = "mandarin";
    private static int defaultSilenceTimeout = 10000;
    private static int defaultSpeechTimeout = 10000;
    private static int defaultVadMode = 1;
    private static int defaultPunctuation = 1;
    private static int defaultMaxDuration = 1000*60;

    /**
     * Null arguments keep the current default, so a caller can change one setting:
     * setDefaults(null, "en", null, null, null, null, null, null) alters only the language.
     */
    public static void setDefaults(String mode, String language, String dialect, Integer silenceTimeout, Integer speechTimeout, Integer vadMode, Integer maxDuration, Integer punctuation){
        if(mode!=null) AsrParams.defaultMode = mode;
        if(language!=null) AsrParams.defaultLanguage = language;
        if(dialect!=null) AsrParams.defaultDialect = dialect;
        if(silenceTimeout!=null) AsrParams.defaultSilenceTimeout = silenceTimeout;
        if(speechTimeout!=null) AsrParams.defaultSpeechTimeout = speechTimeout;
        if(vadMode!=null) AsrParams.defaultVadMode = vadMode;
        if(maxDuration!=null) AsrParams.defaultMaxDuration = maxDuration;
        if(punctuation!=null) AsrParams.defaultPunctuation = punctuation;
    }

    /**
     * vadMode and maxDuration are left out of the key, so params differing only in those give the
     * same string. With all defaults the key is plain-zh_cn-mandarin-10000-10000-1.
     */
    public String toKey(){
        return String.format("%s-%s-%s-%s-%s-%s", mode, language, dialect, silenceTimeout, speechTimeout, punctuation);
    }

    public AsrParams(){
        this(null,null,null,null,null,null,null,null);
    }
    public AsrParams(String mode, String language, String dialect, Integer silenceTimeout, Integer speechTimeout, Integer vadMode, Integer maxDuration, Integer punctuation){
        this.mode = mode==null?defaultMode:mode;
        this.language = language==null?defaultLanguage:language;
        this.dialect = dialect==null?defaultDialect:dialect;
        this.silenceTimeout = silenceTimeout==null?defaultSilenceTimeout:silenceTimeout;
        this.speechTimeout = speechTimeout==null?defaultSpeechTimeout:speechTimeout;
        this.vadMode = vadMode==null?defaultVadMode:vadMode;
        this.maxDuration = maxDuration==null?defaultMaxDuration:maxDuration;
        this.punctuation = punctuation==null?defaultPunctuation:punctuation;
    }
}
