// Stand-in for the Baidu speech synthesis SDK (com.baidu.tts.client, not served here): the error
// a synthesizer reports to its listener. The stand-in synthesizer reports none.
package com.baidu.tts.client;

public class SpeechError {
}
