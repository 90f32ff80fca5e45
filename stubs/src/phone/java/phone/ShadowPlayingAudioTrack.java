// Stand-in for the phone's audio output clock: Robolectric's AudioTrack plays nothing and its head never
// moves. This shadow drains what is written at the track's sample rate in real time, blocks write() while
// its buffer is full, moves the playback head, and fires the position notifications the app registered.
package phone;

import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowPlayingAudioTrack extends ShadowAudioTrack {
    @RealObject
    AudioTrack track;
    private long written, head; // frames
    private double part;        // part of a frame played
    private long tick;          // nanoTime of the last advance
    private int state;          // 0 new, 1 playing, 2 stopped, 3 released
    private int period, marker;
    private long nextPeriod;
    private AudioTrack.OnPlaybackPositionUpdateListener listener;
    private Handler handler;
    private Thread clock;

    private synchronized void advance() {
        long now = System.nanoTime();
        if (state == 1) {
            part += (now - tick) * (double) track.getSampleRate() / 1e9;
            long n = (long) part;
            part -= n;
            head = Math.min(written, head + n);
        }
        tick = now;
    }

    @Implementation
    protected int write(short[] data, int offset, int size) {
        int frames = size / Math.max(1, track.getChannelCount());
        synchronized (this) {
            // blocks like a streaming track: until the buffer has room, or the track stops
            while (state < 2 && written > head && written + frames - head > Math.max(track.getBufferSizeInFrames(), 1)) {
                try {
                    wait(5);
                } catch (InterruptedException e) {
                    return 0;
                }
                advance();
            }
            if (state == 3) return AudioTrack.ERROR_INVALID_OPERATION;
            written += frames;
        }
        return size;
    }

    @Override
    @Implementation
    protected void play() {
        super.play();
        synchronized (this) {
            advance();
            state = 1;
        }
        if (clock == null) {
            clock = new Thread(this::run, "AudioTrack clock"); // the notifications, as the head passes them
            clock.setDaemon(true);
            clock.start();
        }
    }

    private synchronized void run() {
        Handler main = new Handler(Looper.getMainLooper());
        while (state != 3) {
            advance();
            AudioTrack.OnPlaybackPositionUpdateListener l = listener;
            Handler h = handler != null ? handler : main;
            for (; l != null && period > 0 && head >= nextPeriod; nextPeriod += period) h.post(() -> l.onPeriodicNotification(track));
            if (l != null && marker > 0 && head >= marker) {
                marker = 0;
                h.post(() -> l.onMarkerReached(track));
            }
            try {
                wait(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Implementation
    protected synchronized void stop() {
        advance();
        state = 2;
        notifyAll();
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        synchronized (this) {
            if (state != 1) written = head;
        }
    }

    @Implementation
    protected synchronized void release() {
        state = 3;
        notifyAll();
    }

    @Override
    @Implementation
    protected synchronized int getPlaybackHeadPosition() {
        advance();
        return (int) head;
    }

    @Implementation
    protected synchronized int setPositionNotificationPeriod(int frames) {
        period = frames;
        nextPeriod = head + frames;
        return AudioTrack.SUCCESS;
    }

    @Implementation
    protected synchronized int setNotificationMarkerPosition(int frames) {
        marker = frames;
        return AudioTrack.SUCCESS;
    }

    @Implementation
    protected synchronized void setPlaybackPositionUpdateListener(AudioTrack.OnPlaybackPositionUpdateListener l, Handler h) {
        listener = l;
        handler = h;
    }
}
