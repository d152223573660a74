// Stand-in for Fresco's CloseableReference: holds a value; d() = get().
package unnamed;

public class fy<T> {
    private final T value;

    public fy(T value) {
        this.value = value;
    }

    public T d() {
        return value;
    }
}
