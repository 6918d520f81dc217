/*
 * Turns a published update description in JSON into an immutable offer, and refuses anything that
 * does not match the expected shape. parse does the outer checks: overall size, schema, target
 * package, and a single universal APK entry. The private constructor reads the fields, checks
 * their ranges and hands the download fields to UpdatePolicy.validateAsset. Any UpdateOffer that
 * is returned has therefore passed every check; every failure is thrown as an exception.
 */
package ru.prideto.lenta;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Проверенное публичное описание обновления. */
public final class UpdateOffer {
    public final String packageName;
    public final long versionCode;
    public final String versionName;
    public final int minSdk;
    public final String notes;
    public final String url;
    public final String sha256;
    public final long size;

    private UpdateOffer(JSONObject root, JSONObject apk) throws Exception {
        packageName = root.getString("packageName");
        versionCode = root.getLong("versionCode");
        versionName = root.getString("versionName");
        minSdk = root.getInt("minSdk");
        notes = root.optString("notes", "");
        url = apk.getString("url");
        sha256 = apk.getString("sha256");
        size = apk.getLong("size");
        // versionCode must fit in a positive int, so 0 or 2147483648 is rejected. versionName must
        // be exactly three digit groups: "1.4.0" passes, while "1.4" and "1.4.0-beta" fail. minSdk
        // must be within 24..100.
        if (versionCode < 1 || versionCode > Integer.MAX_VALUE || !versionName.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                || minSdk < 24 || minSdk > 100 || notes.length() > 4000)
            throw new IllegalArgumentException("Некорректная версия обновления");
        // Runs last, so url, sha256 and size are accepted only after the version fields have
        // already passed.
        UpdatePolicy.validateAsset(url, sha256, size);
    }

    public static UpdateOffer parse(String json, String expectedPackage) throws Exception {
        // The limit counts UTF-8 bytes, not chars, so a Cyrillic note weighs two bytes per letter.
        // A null input is rejected here, before JSON parsing.
        if (json == null || json.getBytes(StandardCharsets.UTF_8).length > 65536)
            throw new IllegalArgumentException("Описание обновления слишком большое");
        JSONObject root = new JSONObject(json);
        if (root.getInt("schemaVersion") != 1 || !expectedPackage.equals(root.getString("packageName")))
            throw new IllegalArgumentException("Обновление предназначено для другого приложения");
        JSONArray apks = root.getJSONArray("apks");
        // Exactly one APK entry is allowed, so a list with a universal build plus any extra ABI
        // split is rejected.
        if (apks.length() != 1 || !"universal".equals(apks.getJSONObject(0).getString("abi")))
            throw new IllegalArgumentException("Нужен универсальный APK");
        return new UpdateOffer(root, apks.getJSONObject(0));
    }
}
