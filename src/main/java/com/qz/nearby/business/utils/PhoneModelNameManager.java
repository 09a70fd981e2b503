/*
 * Turns a raw device model string into a display name. Some known model words get a localized
 * brand name followed by the second space-separated word of the lowercased model, "a0001" maps
 * straight to a fixed name, and any other model is returned unchanged.
 */
package com.qz.nearby.business.utils;

import static com.qz.nearby.business.utils.LogUtils.LOGD;
import static com.qz.nearby.business.utils.LogUtils.makeLogTag;

import android.content.Context;
import android.text.TextUtils;

import com.qz.nearby.business.R;

import java.util.Locale;

public class PhoneModelNameManager {
  private static final String TAG = makeLogTag(PhoneModelNameManager.class);

  public static String phoneName(Context c, String systemModel) {
    LOGD(TAG, "model=" + systemModel);

    // Lowercasing with Locale.US keeps the matches the same on every device locale; the order of
    // the checks matters, since "hm " is tested before "mi ".
    String model = systemModel.toLowerCase(Locale.US);
    String brand = "";
    if (model.contains("hm ")) {
      brand = c.getString(R.string.hongmi);
    } else if (model.contains("mi ")) {
      brand = c.getString(R.string.xiaomi);
    } else if (model.contains("mediapad ")) {
      brand = c.getString(R.string.huawei_honor);
    } else if (model.contains("huawei ")) {
      brand = c.getString(R.string.huawei);
    } else if (model.equals("a0001")) {
      return c.getString(R.string.oneplus);
    }

    if (!TextUtils.isEmpty(brand)) {
      // The second word comes from the lowercased model; for example, "MI 3W" gives the xiaomi
      // brand string plus "3w", and a model with no second word is returned as it came in.
      String[] temp = model.split(" ");
      if (temp != null && temp.length > 1) {
        systemModel = brand + temp[1];
      }
    }
    return systemModel;
  }
}
