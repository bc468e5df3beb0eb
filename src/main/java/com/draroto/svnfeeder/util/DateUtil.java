package com.draroto.svnfeeder.util;

import java.time.OffsetDateTime;
import java.util.Date;

/**
 * Date parsing of SvnFeeder.
 */
public class DateUtil {

    /**
     * An ISO 8601 date with its offset, as "2024-05-01T10:20:30.123456Z" in svn's XML output.
     */
    public static Date parseDateIso8601(String iso) {
        return Date.from(OffsetDateTime.parse(iso).toInstant());
    }
}
