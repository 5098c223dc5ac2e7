/*
 * Returns a fresh, empty Person builder from the Android platform API.
 */
package unnamed;

import android.app.Person;

public abstract class PersonBuilders {
    public static Person.Builder newPersonBuilder() {
        return new Person.Builder();
    }
}
