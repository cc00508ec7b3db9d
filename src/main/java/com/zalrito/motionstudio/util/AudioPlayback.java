/*
 * Plays one sound file through a javax.sound Clip. The constructor finds the file, first as given
 * and then under the install directory, and opens the clip. start and stop act only when a clip
 * was opened. The object registers itself as the clip's listener.
 */
package com.zalrito.motionstudio.util;

import com.zalrito.common.util.Log;
import com.zalrito.motionstudio.Activator;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

public class AudioPlayback implements LineListener {

    /**
     * Stays null when the file is not found or opening fails, which turns start and stop into
     * no-ops.
     */
    Clip audioClip;
    String audioFilePath;

    public AudioPlayback( String audioFilePath ) {
        this.audioFilePath = audioFilePath;
        File audioFile = new File( audioFilePath );
        if ( !audioFile.exists() ) {
            // A relative name such as "sounds/done.wav" is retried as install directory +
            // separator + "sounds/done.wav".
            String relativePath = Activator.getInstallDirectory() + File.separator + audioFilePath; 
            audioFile = new File( relativePath );
            if ( !audioFile.exists() ) {
                Log.getInstance().logError("Could not find audio file at location \"" + audioFilePath + "\" or \"" + relativePath + "\"");
                return;
            }
        }
        try {
            AudioInputStream audioStream = AudioSystem.getAudioInputStream( audioFile );
            AudioFormat format = audioStream.getFormat();
            DataLine.Info info = new DataLine.Info(Clip.class, format);
            audioClip = (Clip) AudioSystem.getLine(info);
            // Registered before open so the clip's open event also reaches update.
            audioClip.addLineListener(this);
            // A Clip loads the whole stream into memory on open, ready for playback.
            audioClip.open(audioStream);
        } catch (UnsupportedAudioFileException ex) {
            Log.getInstance().logError("The specified audio file is not supported.", ex);
        } catch (LineUnavailableException ex) {
            Log.getInstance().logError("Audio line for playing back is unavailable.", ex);
        } catch (IOException ex) {
            Log.getInstance().logError("Error playing the audio file.", ex);
        }

    }

    public void start() {
        if ( audioClip != null ) {
            audioClip.start();
        }
    }

    public void stop() {
        if ( audioClip != null ) {
            // Stops only a clip still playing and logs which case applied, so a call after
            // playback finished just logs.
            if ( audioClip.isRunning() ) {
                Log.getInstance().logInfo("Playback stopped before completion.");
                audioClip.stop();
            } else {
                Log.getInstance().logInfo("Playback stop requested, but playback already complete.");
            }
        }
    }

    // Playback events are currently not acted on
    @Override
    public void update( LineEvent event ) {
        LineEvent.Type type = event.getType();
        if ( type == LineEvent.Type.START || type == LineEvent.Type.STOP || type == LineEvent.Type.CLOSE ) {
        } else if ( type == LineEvent.Type.OPEN ) {
        } 
    }
}
