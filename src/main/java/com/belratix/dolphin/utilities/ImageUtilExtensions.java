/*
 * Builds content-server URLs for item, category, color-button, animation, area, guide,
 * achievement, quest and habitat images, and picks packaged drawable ids for avatars. Most URL
 * builders join a path prefix from the shared GameContext's AppConstants with a name, then append
 * "?v=" and the context's contentCdnVersion, so every URL changes whenever that version does. The
 * file-name builders return an empty string for null or empty input; the id-based and guide
 * builders format whatever they are given. setImageButtonToFileName tries a packaged drawable
 * first and falls back to a category image URL.
 */
package com.belratix.dolphin.utilities;

import com.belratix.app.model.AppConstants;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.view.ImageUtil;
import com.belratix.base.view.S8ImageButton;
import com.belratix.dolphin.AppBase;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageUtilExtensions extends ImageUtil {

    /**
     * Returns "" rather than a bare prefix when the name is null or empty, so callers can test for
     * an empty result; "lamp.png" gives itemThumbnailImagePath + "lamp.png?v=" + version.
     */
    public static String itemThumbnailImageUrlWithFileName(String fileName) {
        String result = "";
        if (fileName != null && fileName.length() != 0) {
            AppConstants appConstants = GameContext.instance().appConstants;
            result = appConstants.itemThumbnailImagePath + fileName + "?v=" + GameContext.instance().contentCdnVersion;
        }
        return result;
    }

    public static String itemPreviewImageUrlWithFileName(String fileName) {
        String result = "";
        if (fileName != null && fileName.length() != 0) {
            AppConstants appConstants = GameContext.instance().appConstants;
            result = appConstants.itemPreviewImagePath + fileName + "?v=" + GameContext.instance().contentCdnVersion;
        }
        return result;
    }

    /**
     * Inserts the suffix before the extension and then reuses the one-argument builder:
     * "chair.png" with 3 becomes "chair-3.png". String.replace changes every ".png" in the name,
     * and a name without ".png" is used unchanged.
     */
    public static String itemPreviewImageUrlWithFileName(String fileName, int instanceSuffix) {
        String result = "";
        if (fileName != null && fileName.length() != 0) {
            fileName = fileName.replace(".png", "-" + instanceSuffix + ".png");
            result = itemPreviewImageUrlWithFileName(fileName);
        }
        return result;
    }

    /**
     * Adds the crop size before the extension, so "chair.png" with 120 and 80 becomes
     * "chair_120x80.png" under itemPreviewImagePath.
     */
    public static String itemPreviewImageUrlWithFileNameWithCropping(String fileName, int x, int y) {
        String result = "";
        if (fileName != null && fileName.length() != 0) {
            fileName = fileName.replace(".png", "_" + x + "x" + y + ".png");
            AppConstants appConstants = GameContext.instance().appConstants;
            result = appConstants.itemPreviewImagePath + fileName + "?v=" + GameContext.instance().contentCdnVersion;
        }
        return result;
    }

    /**
     * Applies both naming rules with the suffix first: "chair.png", 3, 120, 80 becomes
     * "chair-3_120x80.png".
     */
    public static String itemPreviewImageUrlWithFileNameWithCropping(String fileName, int instanceSuffix, int x, int y) {
        String result = "";
        if (fileName != null && fileName.length() != 0) {
            fileName = fileName.replace(".png", "-" + instanceSuffix + "_" + x + "x" + y + ".png");
            AppConstants appConstants = GameContext.instance().appConstants;
            result = appConstants.itemPreviewImagePath + fileName + "?v=" + GameContext.instance().contentCdnVersion;
        }
        return result;
    }

    /**
     * fileName is used before any null check, so callers must pass a name here.
     */
    public static void setImageButtonToFileName(S8ImageButton btn, String fileName) {
        // Removes the .png, and replaces dashes with underscores
        // for the resource lookup.
        String resourceName = fileName.replace(".png", "")
                .replace('-', '_');
        // A result of 0 counts as no packaged drawable; "sofa-red.png" looks up "sofa_red" and, if
        // that is missing, loads the category URL built from the unchanged name.
        int resourceId = ResourceHelper.getDrawable(resourceName);
        if (resourceId != 0) {
            btn.setImageResource(resourceId);
        } else {
            btn.setImageUrl(itemCategoryImageUrlWithFileName(fileName));
        }
    }

    public static String itemCategoryImageUrlWithFileName(String fileName) {
        String result = "";
        if (fileName != null && fileName.length() != 0) {
            AppConstants appConstants = GameContext.instance().appConstants;
            result = appConstants.itemCategoryImagePath + fileName + "?v=" + GameContext.instance().contentCdnVersion;
        }
        return result;
    }

    public static String itemImageUrlWithFileName(String fileName) {
        String result = "";
        if (fileName != null && fileName.startsWith("http://")) {
            result = fileName;
        } else if (fileName != null && fileName.length() != 0) {
            AppConstants appConstants = GameContext.instance().appConstants;
            result = appConstants.itemImagePath + fileName + "?v=" + GameContext.instance().contentCdnVersion;
        }
        return result;
    }

    public static String animationUrlWithFileName(String fileName) {
        String result = "";
        // Same pass-through rule as itemImageUrlWithFileName, with animationsImagePath as the
        // prefix.
        if (fileName != null && fileName.startsWith("http://")) {
            result = fileName;
        } else if (fileName != null && fileName.length() != 0) {
            AppConstants appConstants = GameContext.instance().appConstants;
            result = appConstants.animationsImagePath + fileName + "?v=" + GameContext.instance().contentCdnVersion;
        }
        return result;
    }

    public static String colorButtonImageUrlWithFileName(String fileName) {
        String result = "";
        if (fileName != null && fileName.length() != 0) {
            AppConstants appConstants = GameContext.instance().appConstants;
            result = appConstants.colorButtonImagePath + fileName + "?v=" + GameContext.instance().contentCdnVersion;
        }
        return result;
    }

    /* Avatar Images */

    public static int avatarThumbnailImageWithAvatar(String avatar) {
        int result;
        // In story-style apps the avatar is JSON with "gender" and "index" keys, and index 0 is
        // treated as 1: {"gender":"female","index":2} gives avatar_female_2_thumb, and index 0
        // gives avatar_female_1_thumb.
        if ((AppBase.RPG_STORY() || AppBase.ANIMAL_STORY()) && avatar != null) {
            try {
                JSONObject avatarDict = new JSONObject(avatar);
                String gender = avatarDict.getString("gender");
                int index = avatarDict.getInt("index");
                if (index == 0) {
                    index = 1;
                }
                result = ResourceHelper.getDrawable(String.format(Locale.ENGLISH, "avatar_%s_%d_thumb", gender, index));
            } catch (JSONException e) {
                result = ResourceHelper.getDrawable("avatar_male_1_thumb");
            }
        } else {
            // Other apps compare the raw string exactly, so only this precise text picks the boy
            // image; null, extra spaces or extra keys all give the girl image.
            if (avatar != null && avatar.equals("{\"gender\":\"male\"}")) {
                result = ResourceHelper.getDrawable("avatar_boy_thumb");
            } else {
                result = ResourceHelper.getDrawable("avatar_girl_thumb");
            }
        }
        return result;
    }

    public static int avatarProfileImageWithAvatar(String avatar) {
        int result;
        // Same JSON rules and fallbacks as the thumbnail lookup, using drawable names without the
        // _thumb ending.
        if ((AppBase.RPG_STORY() || AppBase.ANIMAL_STORY()) && avatar != null) {
            try {
                JSONObject avatarDict = new JSONObject(avatar);
                String gender = avatarDict.getString("gender");
                int index = avatarDict.getInt("index");
                if (index == 0) {
                    index = 1;
                }
                result = ResourceHelper.getDrawable(String.format(Locale.ENGLISH, "avatar_%s_%d", gender, index));
            } catch (JSONException e) {
                result = ResourceHelper.getDrawable("avatar_male_1");
            }
        } else {
            if (avatar != null && avatar.equals("{\"gender\":\"male\"}")) {
                result = ResourceHelper.getDrawable("avatar_boy");
            } else {
                result = ResourceHelper.getDrawable("avatar_girl");
            }
        }
        return result;
    }

    /* Other helpers */
    public static String uiImagePathWithName(String identifier) {
        GameContext gc = GameContext.instance();
        AppConstants appConstants = gc.appConstants;
        // The relative path is found in the uiImagePaths table by identifier and placed under
        // serverImagePathRoot instead of a per-category prefix.
        String path = appConstants.uiImagePaths.getString(identifier);
        return appConstants.serverImagePathRoot + path + "?v=" + gc.contentCdnVersion;
    }

    public static String areaSmallImageUrlWithAreaId(int areaId) {
        GameContext gc = GameContext.instance();
        AppConstants appConstants = gc.appConstants;
        // Area images are named from the id: areaId 5 gives areaImagePath + "area_small_5.png?v="
        // + version. Locale.ENGLISH keeps the digits ASCII whatever the device locale.
        return String.format(Locale.ENGLISH, "%sarea_small_%d.png?v=%s", appConstants.areaImagePath, areaId, gc.contentCdnVersion);
    }

    public static String areaIntroImageUrlWithAreaId(int areaId) {
        GameContext gc = GameContext.instance();
        AppConstants appConstants = gc.appConstants;
        return String.format(Locale.ENGLISH, "%sarea_intro_%d.png?v=%s", appConstants.areaImagePath, areaId, gc.contentCdnVersion);
    }

    public static String guideCtaImageUrl(String guideId) {
        GameContext gc = GameContext.instance();
        AppConstants appConstants = gc.appConstants;
        // All guide images share characterImagePath and differ only by ending: guideId "g1" gives
        // "g1_cta.png", and the builders below use _fullscreen, _popup, _thumb and _tutorial.
        return String.format(Locale.ENGLISH, "%s%s_cta.png?v=%s", appConstants.characterImagePath(), guideId, gc.contentCdnVersion);
    }

    public static String guideFullScreenImageUrl(String guideId) {
        GameContext gc = GameContext.instance();
        AppConstants appConstants = gc.appConstants;
        return String.format("%s%s_fullscreen.png?v=%s", appConstants.characterImagePath(), guideId, gc.contentCdnVersion);
    }

    public static String guidePopupImageUrl(String guideId) {
        GameContext gc = GameContext.instance();
        AppConstants appConstants = gc.appConstants;
        return String.format(Locale.ENGLISH, "%s%s_popup.png?v=%s", appConstants.characterImagePath(), guideId, gc.contentCdnVersion);
    }

    public static String guideThumbnailImageUrl(String guideId) {
        GameContext gc = GameContext.instance();
        AppConstants appConstants = gc.appConstants;
        return String.format(Locale.ENGLISH, "%s%s_thumb.png?v=%s", appConstants.characterImagePath(), guideId, gc.contentCdnVersion);
    }

    public static String guideTutorialImageUrl(String guideId) {
        GameContext gc = GameContext.instance();
        AppConstants appConstants = gc.appConstants;
        return String.format(Locale.ENGLISH, "%s%s_tutorial.png?v=%s", appConstants.characterImagePath(), guideId, gc.contentCdnVersion);
    }

    public static String achievementImageUrl(String imageName) {
        GameContext gc = GameContext.instance();
        AppConstants appConstants = gc.appConstants;
        return String.format(Locale.ENGLISH, "%s%s?v=%s", appConstants.achievementImagePath, imageName, gc.contentCdnVersion);
    }

    public static String questThumbnailImageUrlWithFileName(String fileName) {
        GameContext gc = GameContext.instance();
        AppConstants appConstants = gc.appConstants;
        // Quest thumbnails carry an extra "&x=1" after the version, so their URLs differ from the
        // same file requested without it.
        return String.format(Locale.ENGLISH, "%s%s?v=%s&x=1", appConstants.questThumbnailImagePath, fileName, gc.contentCdnVersion);
    }

    public static String habitatImageUrl(int habitatId, int variationId, String habitatImagePath) {
        GameContext gc = GameContext.instance();
        // Here the caller supplies the prefix; habitatId 2 with variationId 1 gives
        // "thumb_habitat2-1.png".
        return String.format(Locale.ENGLISH, "%sthumb_habitat%d-%d.png?v=%s", habitatImagePath, habitatId, variationId, gc.contentCdnVersion);
    }
}
