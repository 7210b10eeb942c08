/*
 * A raw HashMap from column name to output name that outside code can read but not fill: put and
 * putAll throw. Only the builder adds entries, through a private method that calls HashMap's own
 * put. The builder maps each column to itself and, in build, also stores the keys sorted in
 * columns; for the day columns that gives activitycounts, distance, epochtime. build returns the
 * builder's own map, so columns added afterwards change the map already handed out.
 */
package mps.mps_bike.db;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ProjectionMap extends HashMap{
    public ProjectionMap() {
    }

    public static ProjectionMapBuilder newBuilder() {
        return new ProjectionMapBuilder();
    }

    private void addColumn(String column, String label) {
        // super.put skips the overriding put below, which would throw.
        super.put(column, label);
    }

    @Override
    public Object put(Object key, Object value) {
        return mapColumn((String) key, (String) value);
    }

    public String mapColumn(String column, String label) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putAll(Map map) {
        throw new UnsupportedOperationException();
    }

    private String[] columns;
    public static class ProjectionMapBuilder {
        private ProjectionMap map;

        public ProjectionMapBuilder() {
            map = new ProjectionMap();
        }

        public ProjectionMapBuilder addColumns(String[] columns) {
            for (String column : columns) {
                map.addColumn(column, column);
            }
            return this;
        }

        public ProjectionMap build() {
            String[] columns = new String[map.size()];
            map.keySet().toArray(columns);
            Arrays.sort(columns);
            map.columns = columns;
            return map;
        }
    }
}
