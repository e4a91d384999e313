/*
 * Per-service YouTube settings: account email, the id of a broadcast to reuse, whether to complete
 * the broadcast on stop, title and description templates and an int status. Template defaults are
 * stored as null, the getters replace [DATE] with the current short locale date, and the
 * description gets the ads sign appended. dup, set and equals each cover all six fields.
 */
package miv.astudio.services.youtube;

import miv.astudio.base.AppConfig;
import miv.astudio.common.Dupable;
import miv.astudio.common.Utils;

public class YoutubeCfg implements Dupable<YoutubeCfg> {
    private String email = null;
    private String videoId = null;
    private boolean endStream = true;
    private String title = null;
    private String description = null;
    private int status;

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getEmail() { return email; }

    public void setEmail(String email) { this.email = email; }

    public boolean isEndStream() {
        return endStream;
    }

    public void setEndStream(boolean endStream) {
        this.endStream = endStream;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getVideoId() { return videoId; }

    public String getTitle() {
        return templateModification(getTitleTemplate());
    }

    public String getTitleTemplate() {
        return title == null ? "Live stream [DATE]" : title;
    }

    public void setTitleTemplate(String title) {
        // The default title is stored as null, so getTitleTemplate returns the default text either
        // way.
        this.title = Utils.equals(title, "Live stream [DATE]") ? null : title;
    }

    private String templateModification(String text) { return text.replace("[DATE]", Utils.getShortLocaleDate()); }

    /**
     * [DATE] is replaced at call time, so each call uses the current date.
     */
    public String getDescription() {
        return templateModification(getDescriptionTemplate()) + AppConfig.getAdsSign();
    }

    public String getDescriptionTemplate() {
        return description == null ? "" : description;
    }

    public void setDescriptionTemplate(String description) { this.description = Utils.equals(description, "") ? null : description; }

    /**
     * Null text is returned as is. If the whole text is the sign apart from outer whitespace, the
     * result is empty; text ending exactly with the sign loses it; otherwise the trimmed sign is
     * cut from the end of the trimmed text, keeping leading whitespace. With sign " X" and text
     * "abc X ", the last case gives "abc ".
     */
    public static String removeAdsSign(String text) {
        String adsSign = AppConfig.getAdsSign();
        if (text != null && text.trim().endsWith(adsSign.trim())) {
            if (text.trim().length() == adsSign.trim().length()) return "";
            else if (text.endsWith(adsSign)) {
                return text.substring(0, text.length() - adsSign.length());
            } else text = text.substring(0, text.indexOf(text.trim()) + text.trim().length() - adsSign.trim().length());
        }
        return text;
    }

    @Override
    public YoutubeCfg dup() {
        YoutubeCfg youtubeCfg = new YoutubeCfg();
        youtubeCfg.set(this);
        return youtubeCfg;
    }

    public void set(YoutubeCfg source) {
        email = source.email;
        videoId = source.videoId;
        endStream = source.endStream;
        title = source.title;
        description = source.description;
        status = source.status;
    }

    /**
     * Takes a YoutubeCfg, so it overloads Object.equals and is picked only where the argument's
     * static type is YoutubeCfg.
     */
    public boolean equals(YoutubeCfg cfg) {
        return Utils.equals(videoId, cfg.videoId)
                && Utils.equals(title, cfg.title)
                && Utils.equals(description, cfg.description)
                && endStream == cfg.endStream
                && status == cfg.status
                && Utils.equals(email, cfg.email);
    }
}
