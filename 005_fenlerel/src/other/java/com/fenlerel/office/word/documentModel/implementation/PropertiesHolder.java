/*
 * A property set made of layered versions, each tagged with the document version that added it.
 * Versions are stored in non-decreasing order. selectVersion picks the newest layer at or below a
 * given document version, and lookups, copies and isEmpty see only layers up to that index, with
 * later layers overriding earlier ones. clear(version) drops the layers from a version onwards,
 * which lets the property commands discard what they changed.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.Property;

public class PropertiesHolder extends ElementProperties
{
    private static final long serialVersionUID = 4857380947329078040L;

    /**
     * Starts with one layer at index 0 and selects it.
     */
    public PropertiesHolder(ElementProperties properties, int version)
    {
        _properties[0] = properties;
        _versions[0] = version;
        _size = 1;
        _currentDocVerIndex = 0;
    }

    @Override
    public Object clone()
    {
        // Returns a flattened HashMapElementProperties, not a PropertiesHolder, so the version
        // history is lost in a clone.
        return copy();
    }

    ElementProperties[] _properties = new ElementProperties[1];
    int[] _versions = new int[1];
    int _size;

    int _currentDocVerIndex;

    public void addVersion(ElementProperties properties, int version)
    {
        int size = _size;
        // The non-decreasing order is what the binary searches in selectVersion and clear rely on.
        assert size == 0 || _versions[size - 1] <= version;

        ensureCapacity(size + 1);
        _properties[size] = properties;
        _versions[size] = version;
        ++_size;
    }

    private void ensureCapacity(int capacity)
    {
        // The arrays grow to exactly the requested capacity, and only the first _size entries are
        // copied over.
        if (_versions.length < capacity) {
            // resize arrays
            int[] newVersions = new int[capacity];
            ElementProperties[] newProperties = new ElementProperties[capacity];
            System.arraycopy(_versions, 0, newVersions, 0, _size);
            System.arraycopy(_properties, 0, newProperties, 0, _size);

            _versions = newVersions;
            _properties = newProperties;
        }
    }

    /**
     * selects current version index for the given document version
     */
    void selectVersion(int docVersion)
    {
        int res = com.fenlerel.util.ArrayUtils.binarySearch(_versions, docVersion, 0, _size);

        // Steps back when the search index is past the end or lands on a later version. With
        // versions {1, 3, 3, 5} and docVersion 4, an index of 3 (the 5) becomes 2. The loop below
        // then moves onto the last of several equal versions. If every version is greater, the
        // index ends at -1 and no layer is visible.
        if (res == _size || _versions[res] > docVersion) {
            res--;
        }

        while (res < _size - 1 && _versions[res + 1] == docVersion)
            res++;

        _currentDocVerIndex = res;
    }

    @Override
    public Property getRawProperty(int id)
    {
        Property prop = null;

        if (_size != 0) {
            // Searches from the selected layer down to the oldest, so the newest visible layer
            // that defines the id wins. With no layer visible the result is null.
            for (int i = _currentDocVerIndex; i >= 0; i--) {
                prop = _properties[i].getRawProperty(id);
                if (prop != null)
                    break;
            }
        }

        return prop;
    }

    @Override
    public ElementProperties copy()
    {
        HashMapElementProperties base = new HashMapElementProperties();

        if (_size > 0) {
            // Layers are applied oldest first, so newer values are written last.
            for (int i = 0; i <= _currentDocVerIndex; i++) {
                _properties[i].copyTo(base);
            }
        }

        return base;
    }

    // per-thread work properties reused by copyTo
    private final static ThreadLocal<HashMapElementProperties> threadLocalCache = new ThreadLocal<HashMapElementProperties>();

    @Override
    public void copyTo(HashMapElementProperties base)
    {
        // The work map is reused per thread to avoid allocating one on every call. Each thread has
        // its own map, and removeAll clears what the previous call left in it.
        HashMapElementProperties workProperties = threadLocalCache.get();
        if (workProperties == null) {
            workProperties = new HashMapElementProperties();
            threadLocalCache.set(workProperties);
        }

        workProperties.removeAll();
        for (int i = 0; i <= _currentDocVerIndex; i++) {
            _properties[i].copyTo(workProperties);
        }

        workProperties.copyTo(base);
    }

    public void clear(int version)
    {
        // Every layer from the searched index on is dropped and nulled so that nothing refers to
        // it. The selected index is clamped to the new end, which gives -1 when every layer is
        // removed.
        int index = com.fenlerel.util.ArrayUtils.binarySearch(_versions, version, 0, _size);
        for (int i = index; i < _size; i++) {
            _properties[i] = null;
        }
        _size = index;
        _currentDocVerIndex = Math.min(_currentDocVerIndex, _size - 1);
    }

    @Override
    public String toString()
    {
        return copy().toString();
    }

    @Override
    public boolean isEmpty()
    {
        boolean isReallyEmpty;

        if (_size != 0) {
            for (int i = _currentDocVerIndex; i >= 0; i--) {
                if (!_properties[i].isEmpty())
                    return false;
            }
            isReallyEmpty = true;
        } else {
            isReallyEmpty = true;
        }

        return isReallyEmpty;
    }
}
