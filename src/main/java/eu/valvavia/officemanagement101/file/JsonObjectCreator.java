package eu.valvavia.officemanagement101.file;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ObjectMap;

/**
 * Map-backed JSON object. Values are String, Integer, Long, Double, Boolean, nested
 * JsonObjectCreator or Object[], and toString() serialises them.
 */
public class JsonObjectCreator {
    
    private ObjectMap<String, Object> values = new ObjectMap<String, Object>();
    
    /**
     * Default constructor
     */
    public JsonObjectCreator(){
        
    }
    
    /**
     * Reads a json object from a string
     * @param jsonString the json string to read
     */
    public JsonObjectCreator(String jsonString){
        JsonValue json = new JsonReader().parse(jsonString);
        addValues(json);
    }
    
    /**
     * Reads a JsonValue to create a representation
     * @param json the json object used for the data
     */
    public JsonObjectCreator(JsonValue json){
        addValues(json);
    }
    
    private void addValues(JsonValue json){
        for(JsonValue row : json){
            addValue(row);
        }
    }
    
    private void addValue(JsonValue row){
        Object value = getValue(row);
        // JSON nulls and unsupported rows are dropped, so the key is absent and the getters return
        // their defaults.
        if(value != null){
            values.put(row.name(), value);
        }
    }
    
    private Object getValue(JsonValue row){
        if(row.isString()){
            return row.asString();
        }else if(row.isLong()){
            // Whole numbers that fit in an int are stored as Integer, and larger ones as Long. For
            // example, 3000000000 becomes a Long. getInt on that Long, or getLong on a small
            // Integer, throws ClassCastException.
            if(row.asLong() <= Integer.MAX_VALUE && row.asLong() >= Integer.MIN_VALUE){
                return row.asInt();
            }else{
                return row.asLong();
            }
        }else if(row.isDouble()){
            return row.asDouble();
        }else if(row.isBoolean()){
            return row.asBoolean();
        }else if(row.isObject()){
            return new JsonObjectCreator(row);
        }else if(row.isArray()){
            Object[] array = new Object[row.size];
            for(int i = 0; i < row.size; i++){
                // Elements may be null (a JSON null inside an array); they serialise as "".
                array[i] = getValue(row.get(i));
            }
            return array;
        }else{
            return null;
        }
    }
    
    /**
     * Creates a clone
     * @param json
     */
    public JsonObjectCreator(JsonObjectCreator json){
        // Shallow copy: nested objects and arrays are shared with the source, and clone() shares
        // them too.
        values.putAll(json.getValues());
    }
    
    /**
     * Adds a new string
     * @param name
     * @param value
     */
    public void add(String name, String value){
        addString(name, value);
    }
    
    /**
     * Adds a new string
     * @param name
     * @param value
     */
    public void addString(String name, String value){
        values.put(name, value);
    }
    
    /**
     * Adds a new int
     * @param name
     * @param value
     */
    public void addInt(String name, int value){
        values.put(name, value);
    }
    
    /**
     * Adds a new boolean
     * @param name
     * @param value
     */
    public void addBoolean(String name, boolean value){
        values.put(name, value);
    }
    
    /**
     * Adds a new double
     * @param name
     * @param value
     */
    public void addDouble(String name, double value){
        values.put(name, value);
    }
    
    /**
     * Adds a new long
     * @param name
     * @param value
     */
    public void addLong(String name, long value){
        values.put(name, value);
    }
    
    /**
     * Adds a new Array
     * @param name
     * @param value
     */
    public void addArray(String name, Array value){
        if(value != null){
            values.put(name, value.toArray(Object.class));
        }
    }
    
    /**
     * Adds a new Array
     * @param name
     * @param value
     */
    public void addArray(String name, Object[] value){
        if(value != null){
            values.put(name, value);
        }
    }
    
    /**
     * Adds a new JsonObjectCreator object
     * @param name
     * @param value
     */
    public void addJsonObject(String name, JsonObjectCreator value){
        values.put(name, value);
    }
    
    /**
     * Gets a new string
     * @param name
     * @param defaultValue The value given if the field doesn't exist
     */
    public String getString(String name, String defaultValue){
        // The getters cast without converting, so a stored value of another type throws
        // ClassCastException. For example, getDouble on a whole number read from JSON, which is
        // stored as Integer.
        return (String) values.get(name, defaultValue);
    }
    
    /**
     * Gets a new int
     * @param name
     * @param defaultValue The value given if the field doesn't exist
     */
    public int getInt(String name, int defaultValue){
        return (Integer) values.get(name, Integer.valueOf(defaultValue));
    }
    
    /**
     * Gets a new boolean
     * @param name
     * @param defaultValue The value given if the field doesn't exist
     */
    public Boolean getBoolean(String name, boolean defaultValue){
        return (Boolean) values.get(name, Boolean.valueOf(defaultValue));
    }
    
    /**
     * Gets a new double
     * @param name
     * @param defaultValue The value given if the field doesn't exist
     */
    public Double getDouble(String name, float defaultValue){
        // The float default is widened to double.
        return (Double) values.get(name, Double.valueOf(defaultValue));
    }
    
    /**
     * Gets a new long
     * @param name
     * @param defaultValue The value given if the field doesn't exist
     */
    public Long getLong(String name, long defaultValue){
        return (Long) values.get(name, Long.valueOf(defaultValue));
    }
    
    public Object[] getArray(String name, Object[] defaultValue){
        return (Object[]) values.get(name, defaultValue);
    }
    
    public JsonObjectCreator getJsonObject(String name, JsonObjectCreator defaultValue){
        return (JsonObjectCreator) values.get(name, defaultValue);
    }
    
    /**
     * Removes a value
     * @param name
     */
    public void remove(String name){
        values.remove(name);
    }
    
    /**
     * Converts to a json string
     */
    @Override
    public String toString(){
        String jsonString = "{";
        int i = 0;
        for(String name : values.keys()){
            Object value = values.get(name);
            // Backslashes are escaped first, so the escapes added afterwards are not doubled. Runs
            // of CR/LF collapse to one \n, so "a\r\n\r\nb" becomes "a\nb". Quotes are then
            // escaped.
            jsonString += "\"" + name.replace("\\", "\\\\").replaceAll("(\\r|\\n|\\r\\n)+", "\\\\n").replaceAll("\"", "\\\\\"") + "\":";
            jsonString += objectToJsonString(value);
            i ++;
            // A comma goes after every entry except the last; i counts the entries written so far.
            if(i < values.size){
                jsonString += ",";
            }
        }
        jsonString += "}";
        return jsonString;
    }
    
    private String objectToJsonString(Object value){
        String jsonString = "";
        if(value instanceof String){
            jsonString += "\"" + ((String) value).replace("\\", "\\\\").replaceAll("(\\r|\\n|\\r\\n)+", "\\\\n").replaceAll("\"", "\\\\\"") + "\"";
        }else if(value instanceof Integer){
            jsonString += Integer.toString(((Integer) value).intValue());
        }else if(value instanceof Boolean){
            jsonString += Boolean.toString(((Boolean) value).booleanValue());
        }else if(value instanceof Float){
            jsonString += Float.toString(((Float) value).floatValue());
        }else if(value instanceof Long){
            jsonString += Long.toString(((Long) value).longValue());
        }else if(value instanceof Double){
            jsonString += Double.toString(((Double) value).doubleValue());
        }else if(value instanceof JsonObjectCreator){
            jsonString += ((JsonObjectCreator) value).toString();
        }else if(value instanceof Object[]){
            if(((Object[]) value).length > 0){
                jsonString += "[";
                for(int j = 0; j < ((Object[]) value).length; j ++){
                    if(j > 0){
                        jsonString += ",";
                    }
                    jsonString += objectToJsonString(((Object[]) value)[j]);
                }
                jsonString += "]";
            }else{
                jsonString += "[]";
            }
        }else{
            // Any other type, including null, is written as "".
            jsonString += "\"\"";
        }
        return jsonString;
    }
    
    /**
     * Converts to a libGDX JsonValue
     */
    public JsonValue toJsonValue(){
        // Round-trips through the JSON text, so the result reflects only what toString() can
        // write.
        return new JsonReader().parse(toString());
    }
    
    /**
     * Gets all the values
     */
    public ObjectMap<String, Object> getValues(){
        // Returns the live map; changes to it change this object.
        return values;
    }
    
    /**
     * Creates a clone
     */
    @Override
    public JsonObjectCreator clone(){
        return new JsonObjectCreator(this);
    }
    
}
