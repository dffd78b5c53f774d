/*
 * Stand-in for androidx.core.app.Person: a message sender or the device user, filled in field by
 * field. It is stored in notification extras as a Bundle and handed to the platform as an
 * android.app.Person.
 */
package unnamed;

import android.os.Bundle;

import androidx.core.graphics.drawable.IconCompat;

public final class Person {
    public CharSequence mName;
    public IconCompat mIcon;
    public String mUri;
    public String mKey;
    public boolean mIsBot;
    public boolean mIsImportant;

    public Person() {
    }

    Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putCharSequence("name", mName);
        bundle.putBundle("icon", mIcon != null ? mIcon.toBundle() : null);
        bundle.putString("uri", mUri);
        bundle.putString("key", mKey);
        bundle.putBoolean("isBot", mIsBot);
        bundle.putBoolean("isImportant", mIsImportant);
        return bundle;
    }

    static Person fromBundle(Bundle bundle) {
        Person person = new Person();
        person.mName = bundle.getCharSequence("name");
        Bundle icon = bundle.getBundle("icon");
        person.mIcon = icon != null ? IconCompat.createFromBundle(icon) : null;
        person.mUri = bundle.getString("uri");
        person.mKey = bundle.getString("key");
        person.mIsBot = bundle.getBoolean("isBot");
        person.mIsImportant = bundle.getBoolean("isImportant");
        return person;
    }

    // API 28+
    android.app.Person toAndroidPerson() {
        return new android.app.Person.Builder()
                .setName(mName)
                .setIcon(mIcon != null ? mIcon.toIcon() : null)
                .setUri(mUri)
                .setKey(mKey)
                .setBot(mIsBot)
                .setImportant(mIsImportant)
                .build();
    }
}
