package com.torbedor.iReader.bookshelf.manager;

import com.torbedor.iReader.sign.SignData;
import com.torbedor.iReader.tools.StringHelper;

import java.util.ArrayList;

/** Turns the server's sign data into what the shelf header shows. */
public class ShelfSignManager {
    private static final ShelfSignManager INSTANCE = new ShelfSignManager();

    public static ShelfSignManager getInstance() {
        return INSTANCE;
    }

    /** A copy without tips the header cannot show: tips without text and reward tips with no views left. */
    public SignData convert(SignData data) {
        if (data == null) return null;
        SignData out = new SignData();
        out.userId = data.userId;
        out.date = data.date;
        out.is_signed = data.is_signed;
        out.isDefault = data.isDefault;
        out.buttonText = data.buttonText;
        out.buttonUrl = data.buttonUrl;
        out.buttonIconUrl = data.buttonIconUrl;
        out.tipListStr = data.tipListStr;
        out.btnListStr = data.btnListStr;
        out.cacheTime = data.cacheTime;
        if (data.tipList != null) {
            out.tipList = new ArrayList<>();
            for (SignData.SignDigestInfo info : data.tipList) {
                if (info == null || StringHelper.isEmpty(info.name)) continue;
                if (info.type == SignData.TYPE_REWARD && info.count <= 0) continue;
                out.tipList.add(info);
            }
        }
        return out;
    }
}
