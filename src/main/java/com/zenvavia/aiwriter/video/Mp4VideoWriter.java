package com.zenvavia.aiwriter.video;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.jcodec.b.f;
import org.jcodec.codecs.h264.b_2;
import org.jcodec.codecs.h264.c_2;
import org.jcodec.common.h;
import org.jcodec.common.i;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.TrackType;
import org.jcodec.containers.mp4.a_2;

/**
 * Encodes each frame passed to a(frame) into one video track. The SPS/PPS lists are handed to the
 * track only in the no-argument a().
 */
public class Mp4VideoWriter extends org.jcodec.api.a.a {
    private i output;
    private org.jcodec.containers.mp4.a.c muxer;
    private org.jcodec.containers.mp4.a.b videoTrack;
    private ByteBuffer encodeBuffer;
    private b_2 encoder;
    private f transform;
    private org.jcodec.common.model.b picture;
    private ArrayList<ByteBuffer> spsList;
    private ArrayList<ByteBuffer> ppsList;
    private int timescale = 33;
    private int frameCount;

    public Mp4VideoWriter(File f, int timescale) throws IOException {
        super(f);

        output = h.a(f);
        muxer = new org.jcodec.containers.mp4.a.c(output, Brand.MP4);

        videoTrack = muxer.a(TrackType.VIDEO, timescale);

        // A reused output buffer of 1920*1080*6 = 12,441,600 bytes, cleared before every frame.
        encodeBuffer = ByteBuffer.allocate(1920 * 1080 * 6);
        encoder = new b_2();

        transform = org.jcodec.b.b.a(ColorSpace.RGB, encoder.b()[0]);

        //Allocate these once for reuse
        spsList = new ArrayList<ByteBuffer>();
        ppsList = new ArrayList<ByteBuffer>();
    }

    @Override
    public void a() throws IOException {
        videoTrack.a(c_2.a(spsList, ppsList, 4));
        muxer.a();
        h.a(output);
    }

    @Override
    public void a(org.jcodec.common.model.b frame) throws IOException {
        // Sized from the first frame, and every later frame is converted into this same picture.
        if (picture == null) {
            //Lazy initialization : take frame width/height from first input frame
            picture = org.jcodec.common.model.b.a(frame.a(), frame.b(), encoder.b()[0]);
        }

        transform.a(frame, picture);

        encodeBuffer.clear();

        ByteBuffer result = encoder.a(picture, encodeBuffer);
        // Cleared on every frame, so after the last frame only its SPS and PPS remain for a().
        spsList.clear();
        ppsList.clear();

        c_2.a(result, spsList, ppsList);//Store the SPS and PPS

        c_2.e(result);
        videoTrack.a(new a_2(result, frameCount, timescale, 1L, frameCount, true, null, frameCount, 0));
        // Starts at 0 and rises by one per frame, giving each sample its position in call order.
        frameCount++;
    }
}
