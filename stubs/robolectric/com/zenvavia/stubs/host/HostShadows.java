/*
 * Stand-in: parts of the Android host that Robolectric 4.18.1 leaves out. Registered for every run in
 * src/test/resources/robolectric.properties (shadows=...).
 * - TabHost, TabHost.TabSpec and TabActivity run the platform's own code (Robolectric's shadows of them
 *   only record the tab specs, so no tab shows).
 * - LocalActivityManager builds a tab's activity with Robolectric (created, started, resumed, in no
 *   window of its own) and hands its window to the tab host.
 * - A service that the manifest runs in a process of its own is made when the app starts, and its own
 *   binder is handed to the connection that binds it (Robolectric hands over a null binder).
 * - MediaExtractor and MediaMuxer read and write MP4 files of H.264 video with jcodec (Robolectric's
 *   only know the tracks a test registered and write raw sample bytes). As on a device, samples are
 *   handed out and taken in with start codes, and a track's SPS and PPS travel as its format's csd-0
 *   and csd-1.
 * - The media store (MediaStore's authority) keeps the rows it is given, _data included, as the
 *   platform does for an app with legacy storage: it is put in place when the app starts.
 */
package com.zenvavia.stubs.host;

import android.app.Activity;
import android.app.Application;
import android.app.LocalActivityManager;
import android.app.Service;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.IBinder;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowViewGroup;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.mp4.AvcCBox;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.MP4Packet;
import org.jcodec.containers.mp4.MP4TrackType;
import org.jcodec.containers.mp4.boxes.VideoSampleEntry;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.MP4MuxerTrack;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HostShadows {

    @Implements(TabHost.class)
    public static class TabHostShadow extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class TabSpecShadow {
    }

    @Implements(TabActivity.class)
    public static class TabActivityShadow extends ShadowActivityGroup {
    }

    @Implements(LocalActivityManager.class)
    public static class LocalActivityManagerShadow {
        private final Map<String, Activity> activities = new HashMap<>();

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            Activity activity = activities.get(id);
            if (activity == null) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume().get();
                activities.put(id, activity);
            }
            return activity.getWindow();
        }

        @Implementation
        protected Activity getActivity(String id) {
            return activities.get(id);
        }
    }

    @Implements(Application.class)
    public static class ApplicationShadow extends ShadowApplication {
        private static final Map<ComponentName, IBinder> binders = new HashMap<>();
        @RealObject
        private Application application;

        /**
         * A service in a process of its own runs from that process's start, after the app's onCreate
         * there: it is made once, as the library's singletons are, and its binder handed to each bind.
         */
        @Implementation
        protected void onCreate() {
            Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
            new Handler(Looper.getMainLooper()).postAtFrontOfQueue(() -> {
                try {
                    for (ServiceInfo info : application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_SERVICES).services) {
                        ComponentName component = new ComponentName(info.packageName, info.name);
                        if (!info.processName.equals(application.getPackageName()) && !binders.containsKey(component)) {
                            Service service = Robolectric.setupService(Class.forName(info.name).asSubclass(Service.class));
                            binders.put(component, service.onBind(new Intent().setComponent(component)));
                        }
                        if (binders.containsKey(component)) {
                            setComponentNameAndServiceForBindService(component, binders.get(component));
                        }
                    }
                } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    /** One encoded H.264 sample of a track: its bytes, time and whether it is a sync (key) frame. */
    private static class Sample {
        final int track;
        final ByteBuffer data;
        final long timeUs;
        final boolean sync;

        Sample(int track, ByteBuffer data, long timeUs, boolean sync) {
            this.track = track;
            this.data = data;
            this.timeUs = timeUs;
            this.sync = sync;
        }
    }

    @Implements(MediaExtractor.class)
    public static class MediaExtractorShadow {
        private MP4Demuxer demuxer;
        private List<AbstractMP4DemuxerTrack> tracks = new ArrayList<>();
        private final List<Sample> samples = new ArrayList<>();
        private int position;

        @Implementation
        protected void setDataSource(String path) throws IOException {
            demuxer = MP4Demuxer.createRawMP4Demuxer(NIOUtils.readableChannel(new File(path)));
            tracks = demuxer.getTracks();
        }

        @Implementation
        protected void release() throws IOException {
            if (demuxer != null) {
                demuxer.close();
            }
        }

        @Implementation
        protected int getTrackCount() {
            return tracks.size();
        }

        private AvcCBox avcC(int index) {
            return H264Utils.parseAVCC((VideoSampleEntry) tracks.get(index).getSampleEntries()[0]);
        }

        @Implementation
        protected MediaFormat getTrackFormat(int index) {
            VideoSampleEntry entry = (VideoSampleEntry) tracks.get(index).getSampleEntries()[0];
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, entry.getWidth(), entry.getHeight());
            format.setByteBuffer("csd-0", startCodes(avcC(index).getSpsList()));
            format.setByteBuffer("csd-1", startCodes(avcC(index).getPpsList()));
            return format;
        }

        private static ByteBuffer startCodes(List<ByteBuffer> units) {
            ByteBuffer joined = H264Utils.joinNALUnits(units);
            joined.flip();
            return joined;
        }

        /** Reads the track's samples, which then come in time order with those of the other selected tracks. */
        @Implementation
        protected void selectTrack(int index) throws IOException {
            AbstractMP4DemuxerTrack track = tracks.get(index);
            for (Packet packet = track.nextFrame(); packet != null; packet = track.nextFrame()) {
                samples.add(new Sample(index, H264Utils.decodeMOVPacket(packet.getData(), avcC(index)), packet.getPts() * 1000000 / packet.getTimescale(), packet.isKeyFrame()));
            }
            samples.sort(Comparator.comparingLong(sample -> sample.timeUs));
        }

        private Sample current() {
            return position < samples.size() ? samples.get(position) : null;
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            if (current() == null) {
                return -1;
            }
            ByteBuffer data = current().data.duplicate();
            buffer.clear();
            buffer.position(offset);
            buffer.put(data);
            buffer.limit(buffer.position());
            buffer.position(offset);
            return buffer.remaining();
        }

        @Implementation
        protected int getSampleTrackIndex() {
            return current() == null ? -1 : current().track;
        }

        @Implementation
        protected long getSampleTime() {
            return current() == null ? -1 : current().timeUs;
        }

        @Implementation
        protected int getSampleFlags() {
            return current() != null && current().sync ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
        }

        @Implementation
        protected boolean advance() {
            position++;
            return current() != null;
        }
    }

    /**
     * Writes an MP4 file of H.264 video tracks. Times are kept in microseconds; a sample lasts until
     * the next one of its track, the last one as long as the one before it.
     */
    @Implements(MediaMuxer.class)
    public static class MediaMuxerShadow {
        private SeekableByteChannel output;
        private MP4Muxer muxer;
        private final List<MediaFormat> formats = new ArrayList<>();
        private final List<MP4MuxerTrack> tracks = new ArrayList<>();
        private final Map<Integer, Sample> pending = new HashMap<>();
        private final Map<Integer, Long> lastDuration = new HashMap<>();
        private final Map<Integer, Integer> frames = new HashMap<>();

        @Implementation
        protected void __constructor__(String path, int format) throws IOException {
            output = NIOUtils.writableChannel(new File(path));
            muxer = MP4Muxer.createMP4Muxer(output, Brand.MP4);
        }

        @Implementation
        protected int addTrack(MediaFormat format) {
            formats.add(format);
            tracks.add(muxer.addTrack(new MP4MuxerTrack(muxer.getNextTrackId(), MP4TrackType.VIDEO)));
            return tracks.size() - 1;
        }

        @Implementation
        protected void start() {
        }

        @Implementation
        protected void writeSampleData(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) throws IOException {
            ByteBuffer data = buffer.duplicate();
            data.limit(info.offset + info.size).position(info.offset);
            ByteBuffer copy = ByteBuffer.allocate(info.size).put(data);
            copy.flip();
            Sample sample = new Sample(track, H264Utils.encodeMOVPacket(copy), info.presentationTimeUs, (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
            Sample previous = pending.put(track, sample);
            if (previous != null) {
                write(previous, sample.timeUs - previous.timeUs);
            }
        }

        private void write(Sample sample, long duration) throws IOException {
            MP4MuxerTrack track = tracks.get(sample.track);
            int frame = frames.merge(sample.track, 1, Integer::sum) - 1;
            Packet.FrameType type = sample.sync ? Packet.FrameType.KEY : Packet.FrameType.INTER;
            track.addFrame(MP4Packet.createMP4Packet(sample.data, sample.timeUs, 1000000, duration, frame, type, null, frame, sample.timeUs, 0));
            lastDuration.put(sample.track, duration);
        }

        @Implementation
        protected void stop() throws IOException {
            for (Sample sample : pending.values()) {
                write(sample, lastDuration.getOrDefault(sample.track, 0L));
            }
            for (int i = 0; i < tracks.size(); i++) {
                List<ByteBuffer> sps = H264Utils.splitFrame(formats.get(i).getByteBuffer("csd-0").duplicate());
                List<ByteBuffer> pps = H264Utils.splitFrame(formats.get(i).getByteBuffer("csd-1").duplicate());
                tracks.get(i).addSampleEntry(H264Utils.createMOVSampleEntryFromSpsPpsList(sps, pps, 4));
            }
            muxer.finish();
            output.close();
        }

        @Implementation
        protected void release() {
        }
    }

    /** The media store: keeps each row it is given under its table's URI and lists them back. */
    public static class MediaStoreProvider extends ContentProvider {
        private final Map<Uri, List<ContentValues>> tables = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            List<ContentValues> rows = tables.computeIfAbsent(uri, table -> new ArrayList<>());
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : tables.getOrDefault(uri, new ArrayList<>())) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
