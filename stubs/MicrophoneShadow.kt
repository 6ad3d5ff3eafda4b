// Stand-in for the phone's microphone: a Robolectric shadow of android.media.MediaRecorder, whose
// own shadow writes no file. It writes the output file that the app asked for, with bytes that grow
// with the recorded time, and gives a changing amplitude while recording. Registered with shadows=
// in src/test/resources/robolectric.properties.
package ru.fenvolia.app.stubs

import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaRecorder::class)
class MicrophoneShadow {
    private var path: String? = null
    private var resumedAt: Long? = null
    private var recordedMillis = 0L

    @Implementation
    fun setOutputFile(path: String) {
        this.path = path
    }

    @Implementation
    fun prepare() {
        checkNotNull(path) { "no output file" }
    }

    @Implementation
    fun start() {
        resumedAt = SystemClock.uptimeMillis()
    }

    @Implementation
    fun pause() {
        resumedAt?.let { recordedMillis += SystemClock.uptimeMillis() - it }
        resumedAt = null
    }

    @Implementation
    fun resume() = start()

    /** Writes an MPEG-4 "ftyp" box and then 16 bytes for each recorded millisecond. */
    @Implementation
    fun stop() {
        pause()
        File(path!!).writeBytes("\u0000\u0000\u0000\u0018ftypM4A ".toByteArray() + ByteArray(16 * recordedMillis.toInt() + 8))
    }

    /**
     * MediaRecorder gives the peak sampled since the previous call. This stub derives the value
     * from the clock instead, climbing by 700 every 100 ms from 0 to 13300.
     */
    @Implementation
    fun getMaxAmplitude(): Int = if (resumedAt == null) 0 else (SystemClock.uptimeMillis() / 100 % 20 * 700).toInt()

    @Implementation
    fun release() = Unit
}
