/*
 * Mixes several decoded audio tracks into one temporary 16-bit stereo 44100 Hz PCM file, and on
 * request turns that file into a WAV or MP3. Each TrackTask decodes its raw resource to a PCM file
 * on disk, unless that file already exists. It then holds the data in memory and hands out
 * 1024-byte chunks, which start late, skip ahead or loop depending on the source's start time
 * relative to the mixer. A single writer loop on the app thread pool reads one chunk per active
 * track at each step, scales each chunk by its volume curve, sums them with a shared automatic
 * gain and buffers the result into the temporary file. The writer advances only while its index is
 * below chunkLimit, which the once-a-second handler clock raises and seekTo sets; otherwise it
 * waits on writeLock. Results reach callers as MixHandler messages on the thread that built the
 * mixer: 2 and 4 tell the ResultListener whether writing succeeded or failed, and 3 gives the
 * SaveCallback the saved path.
 */
package com.lordavia.drum.audio;

import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Message;

import com.czt.mp3recorder.util.LameUtil;
import com.lordavia.common.MyApp;
import com.lordavia.core.util.LogUtils;
import com.lordavia.drum.R;
import com.lordavia.drum.audio.pcm.error.PcmConversionException;
import com.lordavia.drum.audio.pcm.util.PcmConverter;
import com.lordavia.drum.audio.decoder.media.AudioDecoder;
import com.lordavia.drum.audio.wav.WavHeaderWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * All audio here is interleaved 16-bit stereo at 44100 Hz, and the times taken from sources and
 * seeks are milliseconds.
 */
public class TrackMixer {

    /**
     * PAGE_SIZE is the number of 16-bit sample values in one mixing step.
     */
    private static final int PAGE_SIZE = 512;
    private static final int CHANNEL_STEREO = 2;
    private static final int BIT_16 = 16;

    private static final int DEFAULT_SAMPLE_RATE = 44100;
    /**
     * 44100 * 2 * 16 / 8 = 176400 bytes per second of stereo audio; it sizes the one-second blocks
     * and the fade lengths when saving.
     */
    private static final int DEFAULT_BYTERATE = DEFAULT_SAMPLE_RATE * CHANNEL_STEREO * BIT_16 / 8;
    /**
     * 512 * 16 / 8 = 1024 bytes per chunk, which is 256 stereo frames.
     */
    private static final int AUDIO_CHUNK_SIZE = PAGE_SIZE * BIT_16 / 8;

    private final Object tasksLock = new Object();
    private final Object pauseLock = new Object();
    /**
     * Mixer start time in milliseconds; every track's start is measured against it, and seekTo
     * subtracts it to turn a position into chunks.
     */
    private long startOffset = 0;
    private long playPosition = 0; //when seek; otherwise is 0
    /**
     * Number of chunks the writer may produce before it must wait or stop. The handler clock and
     * seekTo change it from one thread while the writer reads it on a pool thread.
     */
    private AtomicInteger chunkLimit = new AtomicInteger();
    private MixHandler handler;
    /**
     * Guarded by tasksLock, because addTask can run while the writer copies the list and removes
     * finished tracks.
     */
    private List<TrackTask> tasks = new ArrayList<>();
    private ResultListener listener;
    private SaveCallback saveCallback;
    private long timeShift = 0;
    private long silenceOffset = 0;
    private String outputPath;
    private boolean paused = false;
    /**
     * Automatic gain for sums of several tracks; it persists across samples and chunks, drops when
     * a sum clips and eases back toward 1.
     */
    private double volumeGain = 1;
    /**
     * True from the moment startWriter claims the writer until the writer's finally block.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    private final Object writeLock = new Object();

    /**
     * Creating the MixHandler without a Looper argument binds it to the calling thread's Looper,
     * so this constructor must run on a thread that has one, and every callback arrives on that
     * thread.
     */
    TrackMixer(long startOffset, List<AudioSource> sources) {
        this.startOffset = startOffset;
        addTasks(sources);
        chunkLimit.set(0);
        handler = new MixHandler(this);
        // Starts the once-a-second clock (message 1). That clock raises chunkLimit and wakes or
        // starts the writer.
        handler.sendEmptyMessageDelayed(1, 1000);
    }

    /**
     * A track added later is measured against the same startOffset, so it waits until the writer
     * reaches its startPosition.
     */
    void addTask(AudioSource source) {
        TrackTask task = new TrackTask(source);
        task.setStartTime(startOffset);
        synchronized (tasksLock) {
            tasks.add(task);
        }
    }

    void seekTo(long position, ResultListener listener) {
        this.listener = listener;
        // Example: a position 2000 ms past timeShift plus startOffset gives (int)(2.0 * 44100) =
        // 88200 frames, times 4 bytes = 352800 bytes; 352800 / 1024 = 344, so chunkLimit becomes
        // 345.
        int currentPosition = (int) (((double) position - this.timeShift - this.startOffset) / 1000 * DEFAULT_SAMPLE_RATE) * CHANNEL_STEREO * 2;
        // The writer keeps going while its chunk index is below chunkLimit. The +1 makes sure
        // the chunk that holds the seek position gets written.
        chunkLimit.set(currentPosition / AUDIO_CHUNK_SIZE + 1);
        // A non-zero playPosition makes the writer flush and close the file at chunkLimit instead
        // of waiting, and makes the clock message stop rescheduling itself.
        this.playPosition = position;
        startWriter();
    }

    /**
     * Runs the conversion on a pool thread; the name's suffix picks WAV or MP3, and the file goes
     * into the audios directory. The resulting path reaches saveCallback through message 3 on the
     * handler's thread.
     */
    public void saveAudio(SaveCallback saveCallback, final String name, final boolean hasFadeOut) {
        this.saveCallback = saveCallback;
        MyApp.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                IOException exception = null;
                String path = AudioStorage.getAudiosDir(MyApp.getAppContext()) + File.separator + name;
                try {
                    // A null outputPath means the writer never created a temporary file or cleared
                    // the path after failing, so the callback gets null.
                    if (outputPath != null) {
                        if (name.endsWith(".wav")) {
                            writeWavFile(new File(path), new File(outputPath), hasFadeOut);
                        } else if (name.endsWith(".mp3")) {
                            encodeMp3(new File(path), new File(outputPath), hasFadeOut);
                        }
                    } else {
                        path = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    exception = e;
                } finally {
                    // Sent from finally so the callback fires after any IOException as well; in
                    // that case the reported path is null.
                    Message message = handler.obtainMessage();
                    message.what = 3;
                    message.obj = exception != null ? null : path;
                    message.sendToTarget();
                }
            }
        });
    }

    /**
     * 删除临时文件
     */
    public void deleteTempFile() {
        // outputPath is set to null when writing fails, and in that case nothing is deleted.
        if(outputPath != null) {
            new File(outputPath).delete();
        }
    }

    /**
     * Same as addTask for each source, taking the lock once per track.
     */
    private void addTasks(List<AudioSource> sources) {
        for (AudioSource source : sources) {
            TrackTask task = new TrackTask(source);
            task.setStartTime(startOffset);
            synchronized (tasksLock) {
                tasks.add(task);
            }
        }
    }

    private void startWriter() {
        // Only one writer loop may run at a time. If one is already running, it is waiting on
        // writeLock and just needs to be woken. compareAndSet claims the writer before it starts,
        // so two calls in a row cannot start two writers.
        if (running.compareAndSet(false, true)) {
            MyApp.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    writeMixedFile();
                }
            });
        } else {
            synchronized (writeLock) {
                writeLock.notifyAll();
            }
        }
    }

    /**
     * Reads chunks and mixes them in a file.
     */
    private void writeMixedFile() {
        // Counts chunks written, one per pass, and is compared with each task's startPosition and
        // with chunkLimit.
        int index = 0;
        running.set(true);
        // 1761280 bytes is exactly 1720 chunks of 1024 bytes, so whole chunks fill it with no
        // remainder. It is written to the file only when completely full, or at the end of a seek.
        ByteBuffer buffer = ByteBuffer.allocate(1761280);
        FileOutputStream output = null;
        FileChannel dataOutChannel = null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
            // A fresh file named from the app name and the current time is created each time a
            // writer starts, and outputPath is replaced with it.
            String tempRecordFileName = MyApp.getAppContext().getString(R.string.app_name_common) + "_" + dateFormat.format(new Date()) + ".temp";
            outputPath = AudioStorage.getRecordTempDir(MyApp.getAppContext()) + File.separator + tempRecordFileName;
            output = new FileOutputStream(outputPath);
            dataOutChannel = output.getChannel();
            // One pass mixes one chunk from every active track. The loop is left through the break
            // in the seek branch or through an exception.
            while (true) {
                byte[] bytes = null;
                // Starts as silence: when no track is active at this index, 512 zero samples are
                // written, which keeps the file aligned with the timeline.
                short[] shorts = new short[TrackMixer.PAGE_SIZE];
                List<TrackTask> tasksCopy = new ArrayList<>();
                //将音频依据轨道数据叠加到一起
                synchronized (tasksLock) {
                    // Iterating over a copy lets addTask add tracks without holding the lock while
                    // chunks are decoded and read.
                    tasksCopy.addAll(tasks);
                }
                List<TrackTask> finishedTask = new ArrayList<>();
                List<Short[]> mixItemList = new ArrayList<>();
                /**
                 * 该轨道的数据是否需要写入
                 */
                for (TrackTask task : tasksCopy) {
                    // A track joins once the writer reaches its startPosition. readChunk returning
                    // null marks the track done, while an IOException from it ends the whole
                    // writer through the outer catch.
                    if (index >= task.getStartPosition()) {
                        byte[] newBytes = task.readChunk();
                        LogUtils.debug("bytes.length:" + (newBytes == null ? 0 : newBytes.length) + " task.getStreamID():" + task.getStreamId() + "currentRecordPosition :" + index + " task.getStartPosition():" + task.getStartPosition());
                        if (newBytes == null) {
                            finishedTask.add(task);
                            continue;
                        }
                        // Each chunk becomes samples multiplied by the track's volume at its
                        // current read position.
                        mixItemList.add(toScaledShorts(newBytes, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN, task.getVolume()));
                    }
                }

                //一次数据混合后，移除已经读取完成的轨道
                if (finishedTask.size() > 0) {
                    synchronized (tasksLock) {
                        // Removed after the loop rather than inside it, so the list being iterated
                        // is never changed.
                        tasks.removeAll(finishedTask);
                    }
                }
                //如果同一时间关键轨道有播放，则进行混合操作
                if (mixItemList.size() > 0) {
                    // mixSamples copies a single track straight through and applies the automatic
                    // gain only when two or more tracks overlap.
                    shorts = mixSamples(mixItemList);
                }
                bytes = PcmConverter.toBytes(shorts, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
                /**
                 * 当音频缓冲区还有剩余，而待写入音频大小不够时，将待写入数据存入缓冲区，
                 * 直到缓冲区填满后将数据写入
                 */
                boolean putCache = false;
                if (buffer.remaining() >= bytes.length) {
                    buffer.put(bytes);
                    bytes = null;
                    putCache = true;
                }

                /**缓冲区填满后将数据写入**/
                if (!buffer.hasRemaining()) {
                    // This path never flips the buffer, so its limit stays at capacity. rewind
                    // sets the position to 0 so the whole buffer is written, and the second rewind
                    // lets filling restart from the front.
                    buffer.rewind();
                    dataOutChannel.write(buffer);
                    output.flush();
                    buffer.rewind();
                }
                // Reached only when bytes did not fit before the flush; after the flush the buffer
                // is empty and has room.
                if (!putCache) {
                    /**需要将本次数据读入缓冲区**/
                    buffer.put(bytes);
                }
                index++;

                /**暂停时等待输入数据**/
                if (chunkLimit.get() <= index) {
                    // After a seek the writer stops at chunkLimit: it writes whatever the buffer
                    // holds, closes the channel and leaves the loop, so the finally block reports
                    // success through message 2.
                    if (playPosition != 0) {
                        if (buffer.position() > 0) {
                            // flip limits the write to the bytes actually buffered, unlike the
                            // full-buffer write above.
                            buffer.flip();
                            dataOutChannel.write(buffer);
                            output.flush();
                            buffer.rewind();

                            dataOutChannel.close();
                            dataOutChannel = null;
                        }
                        break;
                    }
                    // Without a seek, the writer blocks here until the clock or a seek raises
                    // chunkLimit and calls startWriter.
                    synchronized (writeLock) {
                        try {
                            // This wait is woken by startWriter. chunkLimit is checked again
                            // under the lock, so a wake-up sent just before the wait is not lost.
                            // The pause wait below needs a notify on pauseLock, which this class
                            // never sends.
                            if (chunkLimit.get() <= index) {
                                writeLock.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (paused) {
                    synchronized (pauseLock) {
                        try {
                            pauseLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Clearing outputPath makes saveAudio report null and makes the finally block send
            // message 4.
            outputPath = null;
            e.printStackTrace();
        } finally {
            // clear only resets the buffer's position and limit.
            buffer.clear();
            try {
                if (output != null) {
                    output.close();
                }
                if(dataOutChannel != null){
                    dataOutChannel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                outputPath = null;
            }
            // The loop has ended, so the next seek starts a new writer.
            running.set(false);
            // Message 2 reaches listener.onSuccess and message 4 reaches listener.onFailure, both
            // on the handler's thread.
            Message message = handler.obtainMessage();
            if (outputPath == null) {
                message.what = 4;
            } else {
                message.what = 2;
            }
            message.sendToTarget();
        }
    }

    /**
     * Returns one Short per two bytes, multiplied by volumeLevel and cast back to short, which
     * truncates toward zero; for example, a sample of 1000 at volume 0.5 becomes 500. Null input
     * gives null.
     */
    private static Short[] toScaledShorts(byte[] bytes, boolean isBigEndian, float volumeLevel) {
        if (bytes == null) {
            return null;
        }
        Short[] samples = new Short[bytes.length / 2];
        for (int i = 0; i < samples.length; i++) {
            int offset = i * 2;
            samples[i] = (short) (PcmConverter.toShort(bytes[offset], bytes[offset + 1], isBigEndian) * volumeLevel);
        }
        return samples;
    }

    /**
     * Sums the provided chunks, lowering the gain when the sum clips
     *
     * @return mixed chunk
     */
    private short[] mixSamples(List<Short[]> mixItemList) {
        short[] mixedChunk = new short[PAGE_SIZE];
        for (int i = 0; i < PAGE_SIZE; i++) {
            if (mixItemList.size() == 1) {
                mixedChunk[i] = mixItemList.get(0)[i];
            } else {
                // The sum is kept in an int, so it can go past the short range before the gain and
                // the clamp bring it back.
                int sum = 0;
                for (Short[] chunk : mixItemList) {
                    sum += chunk[i];
                }
                // The gain is applied once to the sum of all tracks, so every track is scaled
                // alike.
                int currentSample = (int) (sum * volumeGain);
                // Example: a sum of 40000 at gain 1 exceeds 32767, so the gain becomes 32767 /
                // 40000 ≈ 0.819 and the sample is clamped to 32767. Later samples are scaled by
                // that lower gain while it recovers.
                if (currentSample > Short.MAX_VALUE) {
                    volumeGain = (double) Short.MAX_VALUE / sum;
                    currentSample = Short.MAX_VALUE;
                }
                if (currentSample < Short.MIN_VALUE) {
                    volumeGain = (double) Short.MIN_VALUE / sum;
                    currentSample = Short.MIN_VALUE;
                }

                // Each sample moves the gain 1/32 of the way back to 1; from 0.819 it rises by
                // about 0.0057 to about 0.825, so the reduction wears off within a few hundred
                // samples.
                if (volumeGain < 1.0) {
                    double diff = 1.0 - volumeGain;
                    volumeGain += diff / 32;
                }
                mixedChunk[i] = (short) currentSample;
            }
        }
        return mixedChunk;
    }

    /**
     * 给生成wav文件在头部加上头信息
     */
    private void writeWavFile(File outputWaveFile,File inputPcmFile, boolean hasFadeOut) throws IOException {
        FileOutputStream waveFileOutputStream = null;
        FileInputStream pcmFileInputStream = null;
        FileChannel fileInChannel = null,dataOutChannel = null;
        ByteBuffer byteBuffer = null;
        IOException exception = null;
        try {
            waveFileOutputStream = new FileOutputStream(outputWaveFile);
            pcmFileInputStream = new FileInputStream(inputPcmFile);
            fileInChannel = pcmFileInputStream.getChannel();
            dataOutChannel = waveFileOutputStream.getChannel();
            long fileSize = fileInChannel.size();
            // Used as the WAV data size in the header: the number of PCM data bytes.
            int dataSize = (int) fileSize;
            //创建大小为1秒PCM数据接受容器
            byteBuffer = ByteBuffer.allocate(DEFAULT_BYTERATE);
            byte[] pcmCache = new byte[DEFAULT_BYTERATE];
            //写入文件头部信息
            byte[] waveHeadBytes = WavHeaderWriter.createHeader(DEFAULT_SAMPLE_RATE,CHANNEL_STEREO,dataSize);
            byteBuffer.put(waveHeadBytes);
            /**准备写入文件数据**/
            byteBuffer.flip();
            dataOutChannel.write(byteBuffer);
            // Each fade lasts 352800 bytes (2 seconds), shortened to a quarter of the file for
            // files under 4 seconds so the two fades cannot overlap; for example, a 400000-byte
            // file fades over 100000 bytes at each end.
            int fadeByteCount = 2*DEFAULT_BYTERATE;
            /**小于4秒时**/
            if(fileSize < 4*DEFAULT_BYTERATE){
                fadeByteCount = (int) fileSize/4;
            }
            long readLength = 0L;
            // Holds the fade-in and fade-out progress across blocks; applyFade updates it in
            // place.
            int[] count = {0, 0};
            while (true) {
                byteBuffer.clear();

                if (fileInChannel.read(byteBuffer) == -1) {
                    break;
                }
                /**准备读取pcm数据**/
                byteBuffer.flip();
                // On a shorter read, such as the final partial block, pcmCache shrinks to the
                // bytes actually read, so no bytes from the previous block are written again.
                if (byteBuffer.remaining() < pcmCache.length) {
                    pcmCache = new byte[byteBuffer.remaining()];
                    byteBuffer.get(pcmCache);
                } else {
                    byteBuffer.get(pcmCache);
                }
                readLength = readLength + pcmCache.length;
                /***开始截取音频渐变的数据****/
                if (hasFadeOut) {
                    // The block's start offset is readLength minus its length; for example, the
                    // second full block covers bytes 176400 to 352800 of the PCM data.
                    pcmCache = applyFade(readLength - pcmCache.length,readLength,fileSize,count,fadeByteCount,pcmCache);
                }
                /**准备wav数据**/
                /***准备重新写入录音数据****/

                byteBuffer.clear();
                // byteBuffer is reused for writing; its one-second capacity always fits pcmCache.
                byteBuffer.put(pcmCache);
                byteBuffer.flip();
                /**准备写入文件数据**/
                dataOutChannel.write(byteBuffer);
            }
        } catch (IOException e1) {
            exception = e1;
        } finally {
            // Each flush and close is attempted even if an earlier one failed; a later failure
            // replaces the kept exception.
            if (waveFileOutputStream != null) {
                try {
                    waveFileOutputStream.flush();
                } catch (IOException e) {
                    exception = e;
                }
                try {
                    waveFileOutputStream.close();
                } catch (IOException e) {
                    exception = e;
                }
            }
            if (pcmFileInputStream != null) {
                try {
                    pcmFileInputStream.close();
                } catch (IOException e) {
                    exception = e;
                }
            }
            if (fileInChannel != null) {
                try {
                    fileInChannel.close();
                } catch (IOException e) {
                    exception = e;
                }
            }

            if (dataOutChannel != null) {
                try {
                    dataOutChannel.close();
                } catch (IOException e) {
                    exception = e;
                }
            }
            if (byteBuffer != null){
                byteBuffer.clear();
            }
            // deleteOnExit only marks the temporary file; it is removed when the VM ends, not
            // here.
            inputPcmFile.deleteOnExit();
        }

        if (exception != null) {
            throw exception;
        }
    }

    /**
     * countArray[0] counts samples that have had the fade-in applied, and countArray[1] counts
     * samples that have had the fade-out applied. Both carry over between blocks. The fade ramp
     * spans fadeByteCount/2 samples (16-bit), which matches the fade length in bytes.
     */
    private byte[] applyFade( long beginReadRecordSize,long endReadRecordSize,long fileSize,int[] countArray,int fadeByteCount,byte[] pcmCache ){
        byte[] resultBytes;
        if (beginReadRecordSize < fadeByteCount) {
            byte[] needFadeBytes = pcmCache;
            // Example: with fadeByteCount 100000 and a first block of 176400 bytes, only the first
            // 100000 bytes are faded, and the other 76400 pass through unchanged.
            if (pcmCache.length > fadeByteCount - beginReadRecordSize) {
                // If the block runs past the end of the fade-in, only its first bytes, up to
                // fadeByteCount, are faded, and they are copied back to its start.
                needFadeBytes = new byte[(int) (fadeByteCount - beginReadRecordSize)];
                System.arraycopy(pcmCache, 0, needFadeBytes, 0, needFadeBytes.length);
            }
            Short[] chunk = PcmConverter.toShorts(needFadeBytes, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);

            short[] result = new short[chunk.length];
            for (int index = 0; index < chunk.length; index++) {
                // fadeByteCount / 2 is an integer division, done before the float division.
                float volumnRate = (float) countArray[0] * 0.9f / (fadeByteCount / 2) + 0.1f;
                result[index] = (short) (chunk[index] * volumnRate);
                countArray[0]++;
            }

            /**将写了淡入缩放操作的音频数据写入缓冲区**/
            resultBytes = PcmConverter.toBytes(result, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);

            // Copying the result back into pcmCache keeps the block's length, so the caller writes
            // the faded head followed by the untouched rest.
            if(resultBytes.length != pcmCache.length){
                System.arraycopy(resultBytes, 0, pcmCache, 0, resultBytes.length);
                resultBytes = pcmCache;
            }
            pcmCache = resultBytes;
        }
        // Checked on its own: in a short recording one block can hold the end of the fade-in
        // and the start of the fade-out.
        if( beginReadRecordSize >= fileSize - fadeByteCount || beginReadRecordSize < fileSize - fadeByteCount && endReadRecordSize > fileSize - fadeByteCount){
            byte[] needFadeBytes = pcmCache;
            // The block lies wholly inside the fade-out region: all of it is faded, or only its
            // last fadeByteCount bytes if it is longer than that.
            if (beginReadRecordSize >= fileSize - fadeByteCount) {
                // 当前待处理音频长度大于淡出长度
                if (pcmCache.length > fadeByteCount) {
                    needFadeBytes = new byte[fadeByteCount];
                    System.arraycopy(pcmCache, pcmCache.length - fadeByteCount, needFadeBytes, 0, fadeByteCount);
                }
            } else if (beginReadRecordSize < fileSize - fadeByteCount && endReadRecordSize > fileSize - fadeByteCount) {
                // The block straddles the start of the fade-out, so only its tail past fileSize -
                // fadeByteCount is faded. Example: a 1000000-byte file with fade 352800 starts
                // fading at byte 647200, so the block from 529200 to 705600 has its last 58400
                // bytes faded.
                long length = endReadRecordSize - (fileSize - fadeByteCount);
                needFadeBytes = new byte[(int) length];
                System.arraycopy(pcmCache, (int) (pcmCache.length - length), needFadeBytes, 0, (int) length);
            } else {
                needFadeBytes = null;
            }

            if (needFadeBytes == null) {
                /**无需淡出的音频直接写入**/
                resultBytes = pcmCache;
            } else {
                Short[] chunk = PcmConverter.toShorts(needFadeBytes, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);

                //将音频数据和音乐缩放倍数相乘
                short[] result = new short[chunk.length];
                for (int i = 0; i < chunk.length; i++) {
                    // The gain starts at 1.0, falls by 1/(fadeByteCount/2) per sample and is held
                    // at 0.1 once it gets there, after 90% of the fade samples; at count 88200 of
                    // 176400 it is 0.5.
                    float volumnRate = 1.0f - (float) countArray[1]/(fadeByteCount / 2);
                    if(volumnRate < 0.1){
                        volumnRate = 0.1f;
                    }
                    result[i] = (short) (chunk[i] * volumnRate);
                    countArray[1]++;
                }

                resultBytes = PcmConverter.toBytes(result, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
                if(resultBytes.length != pcmCache.length){
                    // The faded samples go back at the end of the block, because the fade-out
                    // region is always the block's tail.
                    System.arraycopy(resultBytes, 0, pcmCache, pcmCache.length -resultBytes.length, resultBytes.length);
                    resultBytes = pcmCache;
                }
            }
        }else{
            resultBytes = pcmCache;
        }
        return resultBytes;
    }

    /**
     * Swaps the two 2-byte samples of each 4-byte frame in place, which exchanges left and right;
     * a buffer whose length is not a multiple of 4 is left unchanged.
     */
    private void swapStereoChannels(byte[] readBuffer) {
        byte[] right = new byte[2];
        byte[] left = new byte[2];
        if (readBuffer.length % 4 != 0) {
            return;
        }
        for (int i = 0; i < readBuffer.length; i = i + 4) {
            left[0] = readBuffer[i];
            left[1] = readBuffer[i + 1];
            right[0] = readBuffer[i + 2];
            right[1] = readBuffer[i + 3];
            readBuffer[i] = right[0];
            readBuffer[i + 1] = right[1];
            readBuffer[i + 2] = left[0];
            readBuffer[i + 3] = left[1];
        }
    }
    /**
     * 编码mp3
     */
    private void encodeMp3(File outputMP3File,File inputPcmFile,boolean hasFadeOut) throws IOException {
        FileOutputStream mp3FileOutputStream = null;
        FileInputStream pcmFileInputStream = null;
        FileChannel dataOutChannel = null,fileInChannel = null;
        ByteBuffer byteBuffer = null;
        IOException exception = null;
        try {
            mp3FileOutputStream = new FileOutputStream(outputMP3File);
            pcmFileInputStream = new FileInputStream(inputPcmFile);
            fileInChannel = pcmFileInputStream.getChannel();
            dataOutChannel = mp3FileOutputStream.getChannel();
            long fileSize = fileInChannel.size();

            // The encoder is set up once here, before any encode or flush call.
            LameUtil.init(DEFAULT_SAMPLE_RATE, CHANNEL_STEREO, DEFAULT_SAMPLE_RATE, 128, 7);
            // Reused for every encode and flush result; only the returned byte count is copied out
            // and written.
            byte[] mp3buffer = new byte[8480];
            //创建PCM数据接受容器
            byteBuffer = ByteBuffer.allocate(getEncodeBufferSize());
            byte[] pcmCache = new byte[byteBuffer.capacity()];
            // Same fade length rule as writeWavFile, so both formats fade the same way.
            int fadeByteCount = 2*DEFAULT_BYTERATE;
            /**小于4秒时**/
            if(fileSize < 4*DEFAULT_BYTERATE){
                fadeByteCount = (int) fileSize/4;
            }
            int[] count = {0, 0};
            long readLength = 0;
            while (true) {
                byteBuffer.clear();
                if (fileInChannel.read(byteBuffer) == -1) {
                    // At end of input, whatever the encoder still holds is flushed into mp3buffer
                    // and written before the loop ends.
                    int flushResult = LameUtil.flush(mp3buffer);
                    if (flushResult > 0) {
                        ByteBuffer flushBuffer = ByteBuffer.allocate(flushResult);
                        flushBuffer.put(mp3buffer, 0, flushResult);
                        flushBuffer.flip();
                        dataOutChannel.write(flushBuffer);
                    }
                    break;
                }
                /**准备读取pcm数据**/
                byteBuffer.flip();
                if (byteBuffer.remaining() < pcmCache.length) {
                    pcmCache = new byte[byteBuffer.remaining()];
                    byteBuffer.get(pcmCache);
                } else {
                    byteBuffer.get(pcmCache);
                }
                readLength = readLength + pcmCache.length;
                /***开始截取音频渐变的数据****/
                if (hasFadeOut) {
                    pcmCache = applyFade(readLength - pcmCache.length,readLength,fileSize,count,fadeByteCount,pcmCache);
                }
                int mp3byteCount;
                int readedSize = pcmCache.length;
                // Each array gets one sample per stereo frame; a block of 8960 bytes holds 4480
                // samples, 2240 per channel.
                short[] left = new short[readedSize / 2 / 2];
                /**右声道pcm**/
                short[] right = new short[readedSize / 2 / 2];

                for (int i = 0; i < readedSize / 2; i++) {
                    byte lo = pcmCache[i * 2 + 0];
                    byte hi = pcmCache[i * 2 + 1];
                    short sample = PcmConverter.toShort(lo, hi, ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
                    /**从原始音频中分离出左右声道**/
                    if (i % 2 == 0) {
                        left[i / 2] = sample;
                    } else {
                        right[i / 2] = sample;
                    }
                }
                // The count passed is samples per channel, which is the block length divided by 4.
                mp3byteCount = LameUtil.encode(left, right, readedSize / 2 / 2, mp3buffer);
                if (mp3byteCount > 0) {
                    ByteBuffer mp3BytesBuffer = ByteBuffer.allocate(mp3byteCount);
                    mp3BytesBuffer.put(mp3buffer, 0, mp3byteCount);
                    /**准备写mp3文件**/
                    mp3BytesBuffer.flip();
                    dataOutChannel.write(mp3BytesBuffer);
                }
            }
        } catch (IOException e1) {
            exception = e1;
        } finally {
            if (mp3FileOutputStream != null) {
                try {
                    mp3FileOutputStream.flush();
                } catch (IOException e) {
                    exception = e;
                }
                try {
                    mp3FileOutputStream.close();
                } catch (IOException e) {
                    exception = e;
                }
            }
            if (pcmFileInputStream != null) {
                try {
                    pcmFileInputStream.close();
                } catch (IOException e) {
                    exception = e;
                }
            }
            if (fileInChannel != null) {
                try {
                    fileInChannel.close();
                } catch (IOException e) {
                    exception = e;
                }
            }

            if (dataOutChannel != null) {
                try {
                    dataOutChannel.close();
                } catch (IOException e) {
                    exception = e;
                }
            }
            if (byteBuffer != null){
                byteBuffer.clear();
            }
            inputPcmFile.deleteOnExit();
        }

        if (exception != null) {
            throw exception;
        }
    }

    /**
     * Picks the PCM block size for MP3 encoding: at least the AudioRecord minimum for 16-bit mono
     * at 44100 Hz and at least 44100 * 2 / 10 = 8820 bytes, rounded up to a whole number of 160
     * samples. Example: 8820 bytes is 4410 samples, 4410 % 160 = 90, so count becomes 4480 and the
     * size 8960 bytes.
     */
    private int getEncodeBufferSize() {
        int bufferSize = AudioRecord.getMinBufferSize(DEFAULT_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, PcmFormat.PCM_16BIT.getEncoding());
        int recordChunkSize = DEFAULT_SAMPLE_RATE * PcmFormat.PCM_16BIT.getBytesPerSample() / 10;
        // getMinBufferSize returns a negative code on error, and this comparison replaces that
        // with recordChunkSize too.
        if (bufferSize <= recordChunkSize) {
            bufferSize = recordChunkSize;
        }
        /**保证count整除160**/
        int count =  bufferSize/PcmFormat.PCM_16BIT.getBytesPerSample() ;
        int multiple = 160;
        int mod =  count % multiple;
        if(mod != 0){
            count =  count + (multiple -mod);
            // The result is a multiple of 320 bytes, so full blocks split into whole 4-byte stereo
            // frames.
            bufferSize = count*PcmFormat.PCM_16BIT.getBytesPerSample();
        }
        return bufferSize;
    }

    /**
     * Pairs each PCM width with its bytes per sample and its AudioFormat encoding constant.
     */
    public enum PcmFormat {
        PCM_8BIT(1, AudioFormat.ENCODING_PCM_8BIT),
        PCM_16BIT(2, AudioFormat.ENCODING_PCM_16BIT);

        private int mBytesPerSample;
        private int mEncoding;

        PcmFormat(int bytesPerSample, int encoding) {
            mBytesPerSample = bytesPerSample;
            mEncoding = encoding;
        }

        public int getBytesPerSample() {
            return mBytesPerSample;
        }

        public int getEncoding() {
            return mEncoding;
        }
    }

    /**
     * Holds the mixer only weakly, so pending delayed clock messages do not keep it alive; once
     * the mixer is collected, messages are dropped. Codes: 1 clock tick, 2 writer finished, 3 save
     * finished with the path in obj, 4 writer failed.
     */
    private static class MixHandler extends Handler {
        private WeakReference<TrackMixer> mixerRef;

        MixHandler(TrackMixer mixer) {
            mixerRef = new WeakReference<>(mixer);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mixerRef == null) {
                return;
            }
            if (mixerRef.get() == null) {
                return;
            }
            TrackMixer mixer = mixerRef.get();
            switch (msg.what) {
                case 1:
                    // After a seek, the writer stops by itself once it reaches chunkLimit, so
                    // the once-a-second clock stops here and is not rescheduled.
                    if (mixer.playPosition != 0) {
                        return;
                    }
                    if (!mixer.paused) {
                        // 172 chunks of 1024 bytes is 176128 bytes, just under the 176400 bytes of
                        // one second of audio, so each tick lets the writer go that much further.
                        mixer.chunkLimit.set(mixer.chunkLimit.get() + 172);
                    }
                    // Called on every tick, so the first tick also starts the writer.
                    mixer.startWriter();
                    sendEmptyMessageDelayed(1, 1000);
                    break;
                case 2:
                    if (mixer.listener != null) {
                        mixer.listener.onSuccess();
                    }
                    break;
                case 3:
                    String path = (String) msg.obj;
                    if (mixer.saveCallback != null) {
                        mixer.saveCallback.onSaved(path);
                    }
                    break;
                case 4:
                    if (mixer.listener != null) {
                        mixer.listener.onFailure();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads one source as 1024-byte chunks lined up with the mixer's chunk index. startPosition is
     * the index where the track begins, skipChunks how many of its own chunks are dropped at the
     * front, endPosition the index after its last chunk when it does not loop, and readPosition
     * the index of the next chunk.
     */
    private static class TrackTask {

        private AudioSource source;
        private File decodedFile;
        private ByteBuffer buffer;
        private long startTime = 0;
        private long startPosition = 0;
        private long endPosition = -1;
        private long readPosition = 0;
        private long skipChunks = 0;
        private long trimOffset = 0;
        private long padding = 0;

        TrackTask(AudioSource source){
            this.source = source;
        }

        private void setStartTime(long startTime) {
            this.startTime = startTime;
            if (source.getStartTime() > startTime) {
                double time = ((double) source.getStartTime() - startTime) / 1000.0;
                // Example: a source starting 1000 ms after the mixer gives (int)(1.0 * 44100) * 4
                // / 1024 = 172 chunks.
                this.startPosition = (int) (time * DEFAULT_SAMPLE_RATE) * CHANNEL_STEREO * 2 / AUDIO_CHUNK_SIZE;
            } else {
                double time = ((double) startTime - source.getStartTime()) / 1000.0;
                // A track that started before the mixer's start skips its first skipChunks chunks.
                this.skipChunks = (int) (time * DEFAULT_SAMPLE_RATE) * CHANNEL_STEREO * 2 / AUDIO_CHUNK_SIZE;
            }
            // Both values are lowered by one when positive, so 172 becomes 171.
            this.startPosition = startPosition > 0 ? startPosition - 1 : startPosition;
            this.skipChunks = skipChunks > 0 ? skipChunks - 1 : skipChunks;
            // Because readPosition starts at startPosition, getVolume and endPosition both work in
            // the mixer's chunk index.
            this.readPosition = this.startPosition;
        }

        int getStreamId() {
            return source.getStreamId();
        }

        long getStartPosition() {
            return startPosition;
        }

        /**
         * 获取当前音量的实际倍数
         */
        float getVolume() {
            // readPosition * 1024 / 4 is a frame count, converted to milliseconds and added to the
            // mixer start; readPosition 172 gives 44032 frames, 998 ms. Dividing by 100 means a
            // value of 100 leaves samples unchanged and 50 halves them.
            long position = this.startTime + (long) ((readPosition * TrackMixer.AUDIO_CHUNK_SIZE / 2 / 2) * 1000.0 / DEFAULT_SAMPLE_RATE);
            return source.getValueAt(position) / 100f;
        }

        /**
         * Returns the next 1024-byte chunk, or null when the track is done. The first call decodes
         * the resource and reads the whole PCM file into memory; later calls copy from that
         * buffer.
         */
        public byte[] readChunk() throws IOException {
            if (decodedFile == null) {
                decodedFile = decodeResource(source.getResourceId());
                if (decodedFile == null || decodedFile.length() == 0) {
                    throw new IOException("decodeElement fail!");
                }
                // A non-looping track whose skipped part covers its whole length finishes at once.
                if(!source.isLooping() && skipChunks >= decodedFile.length() / AUDIO_CHUNK_SIZE + 1){
                    return null;
                }
            }
            if (this.endPosition != -1 && this.readPosition >= this.endPosition) {
                return null;
            }
            if (buffer == null) {
                FileInputStream input = new FileInputStream(decodedFile);
                FileChannel inputChannel = input.getChannel();
                if(!source.isLooping()){
                    // Example: startPosition 171 and a 200000-byte file give 171 + 195 + 1 = 367,
                    // so 196 chunks are returned, the last holding the 320 remaining bytes
                    // followed by zeros.
                    endPosition = (startPosition + inputChannel.size() / AUDIO_CHUNK_SIZE + 1);
                }
                buffer = ByteBuffer.allocate((int) inputChannel.size());

                /**将所有音频读入到缓冲区**/
                while (inputChannel.read(buffer) > 0) {
                    buffer.rewind();
                }
                input.close();
                // A skip longer than the data wraps with a modulo, so a looping track starts at
                // the matching point of its loop.
                if (skipChunks != 0) {
                    long bufferSize = decodedFile.length();
                    if(skipChunks*AUDIO_CHUNK_SIZE <= bufferSize){
                        buffer.position((int) skipChunks*AUDIO_CHUNK_SIZE);
                    }else if(skipChunks*AUDIO_CHUNK_SIZE > bufferSize ){
                        buffer.position((int) ((skipChunks*AUDIO_CHUNK_SIZE)%bufferSize));
                    }
                }
            }
            byte[] chunk = new byte[AUDIO_CHUNK_SIZE];
            int readed = 0;
            // For a looping track, a chunk that crosses the end of the data is filled on from the
            // start. For a track that does not loop, the short tail is returned with zeros after it.
            do {
                if (!buffer.hasRemaining()) {// 循环播放
                    if (!source.isLooping()) {
                        break;
                    }
                    buffer.rewind();
                }

                int rimaining = buffer.remaining();
                if (rimaining > AUDIO_CHUNK_SIZE - readed) {
                    buffer.get(chunk, readed, AUDIO_CHUNK_SIZE - readed);
                    readed = AUDIO_CHUNK_SIZE;
                }else{
                    buffer.get(chunk, readed, rimaining);
                    readed += rimaining;
                }
            } while (readed < AUDIO_CHUNK_SIZE);
            readPosition++;
            if(this.endPosition != -1 && this.readPosition >= this.endPosition){
                // After the last chunk the buffer is reset; the end check at the top returns null
                // on every later call.
                buffer.clear();
            }
            return chunk;
        }

        /**
         * Decodes a raw resource into a PCM file at that resource's sample path, reusing an
         * existing file without decoding; returns null when decoding throws
         * PcmConversionException.
         */
        private File decodeResource(int resourceId) {
            String outputPath = AudioStorage.getSamplePath(resourceId, MyApp.getAppContext());
            File outputFile = new File(outputPath);
            if (!outputFile.exists()) {
                AudioDecoder decoder = new AudioDecoder(CHANNEL_STEREO, 2, DEFAULT_SAMPLE_RATE);
                AssetFileDescriptor assetFileDescriptor = MyApp.getAppContext().getResources().openRawResourceFd(resourceId);
                try {
                    decoder.decode(assetFileDescriptor.getFileDescriptor(), outputPath, assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                } catch (PcmConversionException e) {
                    LogUtils.error("decodeElement error! ", e);
                    return null;
                } finally {
                    try {
                        assetFileDescriptor.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return outputFile;
        }
    }

    /**
     * onSaved receives the saved file's path, or null when there was no temporary file or saving
     * threw an IOException.
     */
    public interface SaveCallback {
        void onSaved(String path);
    }

    /**
     * Called on the handler's thread when the writer loop ends: onSuccess if outputPath still
     * holds the file, onFailure if it was cleared.
     */
    public interface ResultListener {
        void onSuccess();

        void onFailure();
    }
}
