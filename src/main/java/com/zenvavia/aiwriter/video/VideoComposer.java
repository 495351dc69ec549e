/*
 * Concatenates several media files into one MP4 with a single video track. join opens the inputs
 * in order until one has a video track and uses that track's format for the output track, then
 * copies each input's video samples into it, shifting each file's timestamps past the previous
 * file's last sample. Audio and other tracks are not copied. The working buffer, format and muxer
 * live in fields, so calls to join on one instance must not overlap.
 */
package com.zenvavia.aiwriter.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class VideoComposer {
    private final String tag = "VideoComposer";
    private MediaMuxer muxer;
    private ByteBuffer sampleBuffer;
    private MediaFormat videoFormat;
    private ArrayList<String> inputPaths;
    private String outputPath;
    /**
     * Track index returned by muxer.addTrack; samples from every input are written to it.
     */
    private int videoTrackIndex;

    public VideoComposer(ArrayList<String> paths, String output) {
        inputPaths = paths;
        outputPath = output;
        // Allocated once (1024 * 1024 bytes) and reused for every sample that join reads.
        sampleBuffer = ByteBuffer.allocate(1024 * 1024);
    }

    /**
     * Returns the first track whose MIME type starts with prefix, e.g. "video/" matches
     * "video/avc", or -1 if none does.
     */
    private int findTrackIndex(MediaExtractor extractor, String prefix) {
        int trackCount = extractor.getTrackCount();
        for (int i = 0; i < trackCount; ++i) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mimeType = format.getString(MediaFormat.KEY_MIME);
            if (mimeType.startsWith(prefix))
                return i;
        }
        return -1;
    }

    /**
     * Returns false, keeping the inputs, when no input has a video track, the muxer cannot be
     * created, an input cannot be read or the muxer cannot be stopped. Otherwise the inputs are
     * deleted and the method returns true.
     */
    public boolean join() {
        boolean hasVideo = false;
        boolean joined = true;

        // Take the video format from the first input that has a video track
        for (String path : inputPaths) {
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
            int trackIndex;
            // The loop breaks as soon as a track is found, so only the first input with video
            // supplies videoFormat; later inputs' samples are written under it unchanged.
            if (!hasVideo) {
                trackIndex = findTrackIndex(extractor, "video/");
                if (trackIndex < 0) {
                    Log.e(tag, "No video track found in " + path);
                } else {
                    hasVideo = true;
                    extractor.selectTrack(trackIndex);
                    videoFormat = extractor.getTrackFormat(trackIndex);
                }
            }
            extractor.release();
            if (hasVideo) {
                break;
            }
        }

        // A muxer without a track cannot be started.
        if (!hasVideo) {
            return false;
        }

        // If the constructor throws, muxer keeps its value, which is null for a new instance and
        // after any earlier join that reached the end, so the check below returns false.
        try {
            muxer = new MediaMuxer(outputPath,
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        if (muxer == null) {
            return false;
        }

        if (hasVideo) {
            videoTrackIndex = muxer.addTrack(videoFormat);
        }
        muxer.start();

        // Shift in microseconds added to every sample time of the current input.
        long timeOffset = 0;
        for (String path : inputPaths) {
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(path);
            } catch (Exception e) {
                e.printStackTrace();
                // An unreadable input fails the whole join, so the inputs are kept and false is
                // returned, yet the remaining inputs are still copied.
                joined = false;
            }

            long videoLastPts = 0;
            boolean videoDone = false;
            int videoTrack = findTrackIndex(extractor, "video/");
            if (videoTrack < 0) {
                // An input without video writes nothing, but the offset below still grows by the
                // 10 ms gap because videoLastPts stays 0.
                videoDone = true;
            } else {
                extractor.selectTrack(videoTrack);
            }

            while (!videoDone) {
                // Reset to position 0 before readSampleData fills the buffer from offset 0.
                sampleBuffer.rewind();
                int chunkSize = extractor.readSampleData(sampleBuffer, 0);
                if (chunkSize < 0) {
                    videoDone = true;
                    continue;
                } else if (extractor.getSampleTrackIndex() != videoTrack) {
                    Log.e(tag, "WEIRD: got sample from track " +
                            extractor.getSampleTrackIndex() + ", expected " + videoTrack);
                }
                long presentationTimeUs = extractor.getSampleTime();

                videoLastPts = presentationTimeUs;

                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                info.offset = 0;
                info.size = chunkSize;
                info.presentationTimeUs = presentationTimeUs + timeOffset;
                // Sync samples are flagged as key frames so the muxer records them as sync samples
                // in the output.
                if ((extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                    info.flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
                }
                sampleBuffer.rewind();
                Log.i(tag, String.format("write sample track %d, size %d, pts %d flag %d",
                        videoTrackIndex, info.size, info.presentationTimeUs, info.flags));
                muxer.writeSampleData(videoTrackIndex, sampleBuffer, info);
                extractor.advance();
            }
            // The next file starts 10,000 µs after this file's last sample time: if that sample
            // sat at 2,000,000 µs with offset 0, the offset becomes 2,010,000 and the next file's
            // sample at 0 is written at 2,010,000.
            timeOffset += videoLastPts + 10 * 1000;
            Log.i(tag, "finish one file, ptsOffset " + timeOffset);
            extractor.release();
        }
        if (muxer != null) {
            try {
                // A failure in stop or release marks the join failed, which keeps the inputs.
                muxer.stop();
                muxer.release();
            } catch (Exception e) {
                Log.e(tag, "Muxer close error. No data was written");
                joined = false;
            }
            // Clearing the field lets a later join on this instance detect a failed constructor
            // through the null check.
            muxer = null;
        }
        if (!joined) {
            return false;
        }

        // delete the input files
        for (String path: inputPaths) {
            // Inputs are deleted only once all of them were joined.
            File file = new File(path);
            file.delete();
        }
        Log.i(tag, "video join finished");
        // Hands the output path to StrokeVideoMaker's showToast only after a fully successful
        // join.
        StrokeVideoMaker.getInstance().showToast(outputPath);
        return true;
    }

}
