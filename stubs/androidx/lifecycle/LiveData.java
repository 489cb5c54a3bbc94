// Stand-in for androidx.lifecycle's LiveData: holds a value and hands each new one to its observers.
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class LiveData {
    public final List<Consumer<Object>> observers = new ArrayList<>();
    private Object value;

    public Object getValue() { return value; }

    public void setValue(Object v) {
        value = v;
        for (Consumer<Object> o : observers) o.accept(v);
    }
}
