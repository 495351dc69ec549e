/*
 * Robolectric tests for the value rules stored data depends on, calling the code directly with no
 * server or database. They cover the Room type converters, including null columns read back as
 * empty values, and PenStroke's JSON form. They also cover smart time formatting and the mobile
 * number check.
 */
package com.zenvavia.aiwriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenvavia.aiwriter.clipboard.TimeUtils;
import com.zenvavia.aiwriter.constants.FileType;
import com.zenvavia.aiwriter.model.FileBean;
import com.zenvavia.aiwriter.model.ImagesBean;
import com.zenvavia.aiwriter.room.AiWriteTypeConverters;
import com.zenvavia.aiwriter.room.bean.LabelEntity;
import com.zenvavia.aiwriter.user.common.PhoneValidator;
import com.zenvavia.lib.pen.model.PenDot;
import com.zenvavia.lib.pen.model.PenStroke;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the stored notes and strokes rest on. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    private final AiWriteTypeConverters converters = new AiWriteTypeConverters();

    @Test
    public void noteColumnsRoundTripThroughTheConverters() {
        FileBean record = new FileBean();
        record.setName("1.mp3");
        record.setFileUrl("http://host/1.mp3");
        record.setModifyTime(42);
        // A one-element list is converted to its column form and back, and each field must
        // survive.
        List<FileBean> files = converters.revertFileList(converters.convertFileList(Collections.singletonList(record)));
        assertEquals(1, files.size());
        assertEquals("1.mp3", files.get(0).getName());
        assertEquals("http://host/1.mp3", files.get(0).getFileUrl());
        assertEquals(42, files.get(0).getModifyTime());

        ImagesBean images = new ImagesBean();
        FileBean preview = new FileBean();
        preview.setName("preview.png");
        images.setPreview(preview);
        images.setImgData(Arrays.asList(preview, record));
        ImagesBean back = converters.revertImagesBean(converters.convertImagesBean(images));
        assertEquals("preview.png", back.getPreview().getName());
        assertEquals(2, back.getImgData().size());

        List<LabelEntity> labels = Arrays.asList(new LabelEntity("1", "work"), new LabelEntity("2", "home"));
        // assertEquals compares the lists element by element with LabelEntity.equals, so the
        // read-back labels must equal the originals.
        assertEquals(labels, converters.revertLabelList(converters.convertLabelList(labels)));

        assertEquals(FileType.AUDIO_FILE, converters.revertFileType(converters.convertFileType(FileType.AUDIO_FILE)));
    }

    @Test
    public void nullColumnsReadBackAsEmptyValues() {
        // Null columns read back as an empty list, an ImagesBean without preview, or UNKNOWN
        // rather than null.
        assertTrue(converters.revertFileList(null).isEmpty());
        assertTrue(converters.revertLabelList(null).isEmpty());
        assertNull(converters.revertImagesBean(null).getPreview());
        assertEquals(FileType.UNKNOWN, converters.revertFileType(null));
        // A value with no matching type, such as 7, also falls back to UNKNOWN.
        assertEquals(FileType.UNKNOWN, FileType.Companion.fromValue(7));
    }

    @Test
    public void penStrokeRoundTripsThroughJson() {
        PenStroke stroke = new PenStroke();
        stroke.setAction(PenStroke.ACTION_MARK);
        stroke.setColor(3);
        stroke.setPage(12);
        stroke.addDot(new PenDot(10, 20, 0.5f));
        stroke.addDot(new PenDot(11, 22, 0.7f));

        // Parsing the stroke's toString output must restore action, color, page and every dot in
        // order.
        PenStroke back = PenStroke.Companion.parse(stroke.toString());
        assertEquals(PenStroke.ACTION_MARK, back.getAction());
        assertEquals(3, back.getColor());
        assertEquals(12, back.getPage());
        assertEquals(Arrays.asList(new PenDot(10, 20, 0.5f), new PenDot(11, 22, 0.7f)), back.getList());
        // Malformed JSON yields null instead of throwing.
        assertNull(PenStroke.Companion.parse("{not json"));
    }

    @Test
    public void smartTimeShowsHoursTodayAndTheDateOtherwise() {
        long now = System.currentTimeMillis();
        assertTrue(TimeUtils.INSTANCE.formatSmartTime(now).matches("\\d\\d:\\d\\d"));
        // 366 days back can never be today, so the date form is expected.
        long lastYear = now - 366L * 24 * 3600 * 1000;
        assertTrue(TimeUtils.INSTANCE.formatSmartTime(lastYear).matches("\\d{4}-\\d\\d-\\d\\d"));
    }

    @Test
    public void onlyMainlandMobileNumbersPassThePhoneCheck() {
        assertTrue(PhoneValidator.isMobileNumber("13812345678"));
        // Rejected in turn are a wrong second digit, ten digits instead of eleven, and a number
        // with spaces.
        assertFalse(PhoneValidator.isMobileNumber("12812345678"));
        assertFalse(PhoneValidator.isMobileNumber("1381234567"));
        assertFalse(PhoneValidator.isMobileNumber("138 1234 5678"));
    }
}
