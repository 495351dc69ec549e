package com.zenvavia.aiwriter.video;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.MP4Packet;
import org.jcodec.containers.mp4.MP4TrackType;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.MP4MuxerTrack;
import org.jcodec.scale.BitmapUtil;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

/**
 * Encodes each frame passed to encodeNativeFrame(frame) into one video track. The SPS/PPS lists are
 * handed to the track only in finish().
 */
public class Mp4VideoWriter {
    private SeekableByteChannel output;
    private MP4Muxer muxer;
    private MP4MuxerTrack videoTrack;
    private ByteBuffer encodeBuffer;
    private H264Encoder encoder;
    private Transform transform;
    private Picture picture;
    private ArrayList<ByteBuffer> spsList;
    private ArrayList<ByteBuffer> ppsList;
    private int timescale = 33;
    private int frameCount;

    public Mp4VideoWriter(File f, int timescale) throws IOException {
        // Frames per second: each frame lasts one unit of this timescale.
        this.timescale = timescale;
        output = NIOUtils.writableChannel(f);
        muxer = MP4Muxer.createMP4Muxer(output, Brand.MP4);

        videoTrack = muxer.addTrack(new MP4MuxerTrack(muxer.getNextTrackId(), MP4TrackType.VIDEO));

        // A reused output buffer of 1920*1080*6 = 12,441,600 bytes, cleared before every frame.
        encodeBuffer = ByteBuffer.allocate(1920 * 1080 * 6);
        encoder = H264Encoder.createH264Encoder();
        // Every frame is a key frame that carries its SPS and PPS, as each sample is written.
        encoder.setKeyInterval(1);

        transform = ColorUtil.getTransform(ColorSpace.RGB, encoder.getSupportedColorSpaces()[0]);

        //Allocate these once for reuse
        spsList = new ArrayList<ByteBuffer>();
        ppsList = new ArrayList<ByteBuffer>();
    }

    public void finish() throws IOException {
        videoTrack.addSampleEntry(H264Utils.createMOVSampleEntryFromSpsPpsList(spsList, ppsList, 4));
        muxer.finish();
        NIOUtils.closeQuietly(output);
    }

    public void encodeFrame(Bitmap bitmap) throws IOException {
        encodeNativeFrame(BitmapUtil.fromBitmap(bitmap));
    }

    public void encodeNativeFrame(Picture frame) throws IOException {
        // Sized from the first frame, and every later frame is converted into this same picture.
        if (picture == null) {
            //Lazy initialization : take frame width/height from first input frame
            picture = Picture.create(frame.getWidth(), frame.getHeight(), encoder.getSupportedColorSpaces()[0]);
        }

        transform.transform(frame, picture);

        encodeBuffer.clear();

        ByteBuffer result = encoder.encodeFrame(picture, encodeBuffer).getData();
        // Cleared on every frame, so after the last frame only its SPS and PPS remain for finish().
        spsList.clear();
        ppsList.clear();

        H264Utils.wipePSinplace(result, spsList, ppsList);//Store the SPS and PPS

        H264Utils.encodeMOVPacketInplace(result);
        videoTrack.addFrame(MP4Packet.createMP4Packet(result, frameCount, timescale, 1L, frameCount, Packet.FrameType.KEY, null, frameCount, frameCount, 0));
        // Starts at 0 and rises by one per frame, giving each sample its position in call order.
        frameCount++;
    }
}
