/*
 * Turns JSON text into nested maps, lists and typed objects, and copies selected parts of a JSON
 * document to an output stream. parse walks the token stream through the recursive parseObject,
 * parseArray and parsePrimitive. An object whose "type" value names a class in the app's
 * name-to-class map is instantiated and filled through public setters or fields; these are looked
 * up per class and cached in classFieldsInfo. The write methods stream tokens from a parser to a
 * generator, and the pass methods consume a subtree without output so the parser stays positioned
 * after it. The singleton and the field cache are static state shared by every caller.
 */
package com.belratix.base;

import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.belratix.app.AppConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class JsonParserJackson {
    static JsonParserJackson instance = null;
	
	/**
	 * For each class, maps a lower-cased property name to how that property is set. getFieldInfo
	 * fills it on the first lookup for a class, and nothing here removes entries.
	 */
	private static HashMap<Class, HashMap<String, FieldInfo>> classFieldsInfo = new HashMap<Class, HashMap<String, FieldInfo>>();
	public JsonFactory jsonFactory = new JsonFactory();
	
	public static JsonParserJackson instance(){
		if (instance == null) {
			instance = new JsonParserJackson();
		}
		return instance;
	}
	
	/**
	 * Describes one settable property: its raw class, the element class when it is a generic
	 * container, the category of each, and either a setter or a public field.
	 */
	class FieldInfo {
		Class type;
		Class genericType;
		FieldType fieldType;
		FieldType genericFieldType;
		Field field;
		Method setter;
		
		/**
		 * For a parameterized type, the raw type becomes type. The element type is the second type
		 * argument when there are two (a map's value) and otherwise the first, so HashMap<String,
		 * Integer> gives HashMap and Integer. Non-class arguments such as wildcards leave
		 * genericType null. Any Type that is neither parameterized nor a Class is treated as
		 * Object.
		 */
		void setType(Type t) {
			type = null;
			genericType = null;
			fieldType = FieldType.UNKNOWN_TYPE;
			if(t instanceof ParameterizedType) {
		    	ParameterizedType pt = (ParameterizedType) t;
		        Type rt = pt.getRawType();

		        if(rt instanceof Class) {
		            type = (Class)rt;            
		        }
		        	        
		        Type[] args = pt.getActualTypeArguments();
		        Type gt = null;
		        if (args.length >= 2) {
		        	gt = args[1];
		        }
		        else if (args.length>=1) {
		        	gt = args[0];
		        }
		        if (gt instanceof Class) {
		            genericType = (Class)gt;
		        }
			}
		    else if(t instanceof Class) {
		        type = (Class)t;            
		    }
		    else {
		    	type = Object.class;
		    }
			
			fieldType = classTypeToFieldType(type);
			genericFieldType = classTypeToFieldType(genericType);
		}
		
		/**
		 * The enum test comes first. Primitive and boxed forms map to the same category, any other
		 * class is OBJECT_TYPE, and null gives UNKNOWN_TYPE.
		 */
		FieldType classTypeToFieldType(Class t) {
			return (t!=null) ? t.isEnum() ? FieldType.ENUM_TYPE :
				(t == Boolean.TYPE || t == Boolean.class) ? FieldType.BOOL_TYPE :
				(t == Integer.TYPE || t == Integer.class) ? FieldType.INT_TYPE :
				(t == Long.TYPE || t == Long.class) ? FieldType.LONG_TYPE :
				(t == Float.TYPE || t == Float.class) ? FieldType.FLOAT_TYPE :
				(t == Double.TYPE || t == Double.class) ? FieldType.DOUBLE_TYPE :
				(t == String.class) ? FieldType.STRING_TYPE : FieldType.OBJECT_TYPE : FieldType.UNKNOWN_TYPE;
		}
	}
	
	/**
	 * On the first lookup for a class, every public one-argument method named "set" plus at least
	 * one character is registered under the lower-cased rest of its name. Public fields are then
	 * added only where no setter already has that lower-cased name, so setters win over fields.
	 * Lookup ignores case, so "FavorCost" and "favorcost" find the same entry. Overloaded setters
	 * share one key, and whichever overload getMethods lists last is kept.
	 */
	private FieldInfo getFieldInfo(Class cls, String name) {
		HashMap<String, FieldInfo> fieldsName = classFieldsInfo.get(cls);
		Method[] methods;
		Field[] fields;
		int i,n;
		
		if (fieldsName == null) {
			fieldsName = new HashMap<String, FieldInfo>();
			methods =  cls.getMethods();
			n = methods.length;
			for (i=0; i<n; ++i) {
				Method m = methods[i];
				String mn = m.getName();
				if (mn.length()>=4 && mn.startsWith("set")) {
					Type[] types = m.getGenericParameterTypes();
					if (types.length==1) {
						mn = mn.substring(3).toLowerCase();
						FieldInfo fi = new FieldInfo();
						fieldsName.put(mn, fi);
						fi.setter = m;
						fi.field = null;
						fi.setType(types[0]);
					}
				}
			}
			
			fields =  cls.getFields();
			n = fields.length;
			for (i=0; i<n; ++i) {
				Field f = fields[i];
				String fn = f.getName().toLowerCase();
				FieldInfo fi = fieldsName.get(fn);
				if (fi == null) {
					fi = new FieldInfo();
					fi.setter = null;
					fi.field = f;
					fi.setType(f.getGenericType());
					fieldsName.put(fn, fi);
				}
			}
			
			classFieldsInfo.put(cls, fieldsName);
		}
		return fieldsName.get(name.toLowerCase());
	}
	
	/**
	 * Returns null for names missing from the app's map, and the caller then keeps "type" as an
	 * ordinary entry.
	 */
	private Class findType(String name) {
		return AppConfig.nameClassMap.get(name);
	}
	
	enum FieldType {
		UNKNOWN_TYPE,
		OBJECT_TYPE,
		ENUM_TYPE,
		BOOL_TYPE,
		INT_TYPE,
		LONG_TYPE,
		FLOAT_TYPE,
		DOUBLE_TYPE,
		STRING_TYPE,
	}
	/**
	 * Returns null when the document does not begin with an object, or after a parse error, an I/O
	 * error or running out of memory.
	 */
	public StormHashMap parse(String content) {
		StormHashMap hm = null;
	    try  {
	    	JsonParser jp = jsonFactory.createJsonParser(content);
	    	JsonToken jt;
	    	
	    	jt = jp.nextToken();
	        if (jt != JsonToken.START_OBJECT) {
	            return null;
	        }
	
	        hm = (StormHashMap)parseObject(jp, null, FieldType.OBJECT_TYPE);
	    	
	    	jp.close();
	    } catch (JsonParseException jpe) {
	    } catch (IOException e) {
	    } catch ( OutOfMemoryError e){
	    	e.printStackTrace();
	    }
	    return hm;
	}
	
	/**
	 * Accepts "true" in any letter case, plus any text whose first character is a digit from 1 to
	 * 9. So "10" gives true, while "0", "01", "-1" and the empty string give false.
	 */
	private boolean parseBoolean(String s) {
		boolean b = Boolean.parseBoolean(s);
		if (!b && s.length()>0 && Character.isDigit(s.charAt(0)) && s.charAt(0)!='0') {
			b = true;
		}
		return b;
	}
	
	/**
	 * The current decimal number as a float; throws NumberFormatException when the float would
	 * lose digits of it (1.23456789 or 1e300), so that callers fall back to the double.
	 */
	private float floatValue(JsonParser jp) throws IOException {
		// Rereading Float.toString lets short decimals such as 0.1 pass, even though the float's
		// binary value differs from the double's.
		float f = jp.getFloatValue();
		if (Double.parseDouble(Float.toString(f)) != jp.getDoubleValue())
			throw new NumberFormatException(jp.getText());
		return f;
	}
	
	/**
	 * Typed properties coerce the token through Jackson's getValueAs methods, which default to 0,
	 * so the text "12" becomes 12 and unparseable text becomes 0. Untyped values keep the token's
	 * own kind: integers become Integer, or Long when too large, and decimals become Float, or
	 * Double when precision would be lost.
	 */
	private Object parsePrimitive(JsonParser jp, JsonToken jt, Class valueType, FieldType fieldType) throws JsonParseException, IOException {
		Object o = null;
    	switch(fieldType) {
    		case INT_TYPE:
    			o = jp.getValueAsInt(0);
    			break;
    		case LONG_TYPE:
    			o = jp.getValueAsLong(0);
    			break;
    		case FLOAT_TYPE:
    			// Float properties are narrowed from the double with no precision check, unlike
    			// the untyped path.
    			o = (float)jp.getValueAsDouble(0);
    			break;
    		case DOUBLE_TYPE:
    			o = jp.getValueAsDouble(0);
    			break;
    		case BOOL_TYPE:
    			// Uses the token's text, so JSON true gives true, and JSON null (text "null")
    			// gives false.
    			o = parseBoolean(jp.getText());
    			break;
    		case ENUM_TYPE: {
    			int index = jp.getValueAsInt(0);
    			// Enums arrive as ordinals; an out-of-range index gives null, which leaves the
    			// field as it was.
    			Object[] constants = valueType.getEnumConstants();
    			o = (index >= 0 && index < constants.length) ? constants[index] : null;
    			break;
    		}
    		case STRING_TYPE:
    			// Numbers and booleans arrive in string properties as their text, so 5 becomes
    			// "5".
    			o = (jt == JsonToken.VALUE_NULL) ? null : jp.getText();
    			break;
    		default:
    	    	switch(jt) {
    	    		case VALUE_TRUE:
    	    			o = true;
    	    			break;
    	    		case VALUE_FALSE:
    	    			o = false;
    	    			break;
    	    		case VALUE_NUMBER_INT:
    	    			try {
	    	    			// getIntValue throws for values outside int range, so 3000000000 falls
	    	    			// back to a Long.
	    	    			o = jp.getIntValue();
    	    			}
    	    			catch(Exception e) {
    	    				o = jp.getLongValue();
    	    			}
    	    			break;
    	    		case VALUE_NUMBER_FLOAT:
    	    			try {
	    	    			o = floatValue(jp);
    	    			}
    	    			catch(Exception e) {
    	    				o = jp.getDoubleValue();
    	    			}
    	    			break;
    	    		case VALUE_NULL:
    	    			// A JSON null gives null, which leaves the entry out of its map or list.
    	    			break;
    	    		default:
    	    			// Any other token, such as a string, is converted when its whole text
    	    			// parses as Integer, then Long, then Float. So "42" becomes 42 and "1.5"
    	    			// becomes 1.5f; any other text stays a String.
    	    			o = jp.getText();
    	    			
    	    			if (o!=null) {
    	    				try {
    	    					o = Integer.valueOf(o.toString());
    	    				} catch (NumberFormatException e) {
    	    					try {
    	    						o = Long.valueOf(o.toString());
    	    					} catch (NumberFormatException e2) {
    	    	    					try {
    	    	    						o = Float.valueOf(o.toString());
    	    	    					} catch (NumberFormatException e3) {
    	    	    					} // ignore the error
    	    	    				}
    	    					} 
    	    				}   				
    	    			break;
    	    	}
    			break;
    	}
    	return o;
	}
	
	/**
	 * Reads fields until END_OBJECT into a map, and a repeated key keeps its last value. Nested
	 * containers are parsed untyped and stored only if they are instances of valueType, when one
	 * is given. Primitives are coerced by valueType and fieldType, so a map whose generic value
	 * class is Integer gets int values and drops nested containers.
	 */
	private Object parseObject(JsonParser jp, Class valueType, FieldType fieldType) throws JsonParseException, IOException {
    	StormHashMap hm = null;
    	
        hm = new StormHashMap();
        JsonToken jt;
        String lastFieldName = null;
        for(jt = jp.nextToken(); jt != null && jt != JsonToken.END_OBJECT; jt = jp.nextToken()) {
        	switch(jt) {
            	case FIELD_NAME:
            		// Only records the key; the value token that follows is stored under it.
            		lastFieldName = jp.getCurrentName();
            		break;
            	case START_ARRAY: {
                	Object o = parseArray(jp, null, FieldType.UNKNOWN_TYPE);
                	if(lastFieldName != null) {
                		if (valueType==null || valueType.isInstance(o))
                			hm.put(lastFieldName, o);
                	}   					
            		break;
            	}
            	case START_OBJECT: {
                	Object po = parseObject(jp, null, FieldType.UNKNOWN_TYPE);
                	if(lastFieldName != null) {
                		if (valueType==null || valueType.isInstance(po))
                			hm.put(lastFieldName, po);
                	}
                	break;
            	}
            	default: {
	            	Object o = parsePrimitive(jp, jt, valueType, fieldType);
            		// Null results, such as JSON null or an out-of-range enum ordinal, are not
            		// stored.
            		if(lastFieldName != null && o != null) {
            			
                		// A "type" value naming a known class turns this object into an instance
                		// of that class. Entries read so far are applied through setObjectFields,
                		// and parseTypedObject reads the rest of the object up to END_OBJECT
                		// straight into the instance, which is returned instead of the map. If the
                		// name-to-class map lists "A", then {"type":"A","id":3} gives an A with
                		// its id property set.
                		if (lastFieldName.equals("type")) {
                			Class cls = findType(o.toString());
                			
                			if (cls!=null) {
                				// If the class has no accessible no-argument constructor, the
                				// "type" entry is dropped and the remaining fields are parsed into
                				// the plain map.
                				try {
									Object obj = cls.newInstance();
									// Entries read before "type" go through setObjectFields' text
									// conversion instead of being parsed against the property
									// types; the log records that order.
									if (hm.size()>0)
										Log.d("Storm8", cls.getName() + " doesn't have type as first entry");
									setObjectFields(obj, hm);
									parseTypedObject(jp, obj);
									return obj;
								} catch (IllegalAccessException e) {
									// ignore the error, keep parsing as a plain map
								} catch (InstantiationException e) {
									// ignore the error, keep parsing as a plain map
								}
                			} else {
                				hm.put(lastFieldName, o);
                			}
                		} else {
                			hm.put(lastFieldName, o);
                		}
            		}
            		break;
            	}
        	}
        }

        return hm;
	}
	
	/**
	 * Collects elements until END_ARRAY. With a valueType, nested containers that are not
	 * instances of it are dropped and primitives are coerced, so a List<Integer> property given
	 * ["1", 2] receives [1, 2]. Untyped arrays skip JSON nulls.
	 */
	private Object parseArray(JsonParser jp, Class valueType, FieldType fieldType) throws JsonParseException, IOException {
    	ArrayList list = new ArrayList();
    	
        JsonToken jt;
        for(jt = jp.nextToken(); jt != null && jt != JsonToken.END_ARRAY; jt = jp.nextToken()) {
        	switch(jt) {
        		case START_ARRAY: {
                	Object o = parseArray(jp, null, FieldType.UNKNOWN_TYPE);
                	if (valueType==null || valueType.isInstance(o))
                		list.add(o);
                	break;
        		}
        		case START_OBJECT: {
                	Object o = parseObject(jp, null, FieldType.UNKNOWN_TYPE);
                	if (valueType==null || valueType.isInstance(o))
                		list.add(o);
        			break;
        		}
        		default: {
        			Object o = parsePrimitive(jp, jt, valueType, fieldType);
                	if (o!=null)
                		list.add(o);
        			break;
        		}
        	}
        }

        return list;
	}
	
	/**
	 * Applies already-parsed values to an object by case-insensitive name and ignores names with
	 * no property. A setter receives the value unchanged. A field gets the value converted from
	 * its text, so Integer 7 is stored in a long field through "7", and enum fields take it as an
	 * ordinal. A failure on one entry, such as a setter type mismatch or an out-of-range ordinal,
	 * is logged and the remaining entries are still applied.
	 */
	public void setObjectFields(Object o, StormHashMap hm) {
		Class cls = o.getClass();
		
		for (Map.Entry<String, Object> e : hm.entrySet()) {
			String name = e.getKey();
			FieldInfo fi = getFieldInfo(cls, name);
			if (fi==null)
				continue;
			
			Object value = e.getValue();
			
			if (fi.setter!=null) {
				try {
					fi.setter.invoke(o, value);
				} catch (Exception ex) {
					Log.d("Storm8", "error on calling " + cls.getName() + "." + fi.setter.getName(), ex);
				}
				continue;
			}
			
			try {
				switch (fi.fieldType) {
					case ENUM_TYPE:{
						Object[] enumObj = fi.type.getEnumConstants();
						int index = Integer.parseInt(value.toString());
						fi.field.set(o, enumObj[index]);
						break;
					}
					case BOOL_TYPE:
						fi.field.setBoolean(o, parseBoolean(value.toString()));
						break;
					case INT_TYPE:
						fi.field.setInt(o, Integer.parseInt(value.toString()));
						break;
					case LONG_TYPE:
						fi.field.setLong(o, Long.parseLong(value.toString()));
						break;
					case FLOAT_TYPE:
						fi.field.setFloat(o, Float.parseFloat(value.toString()));
						break;
					case DOUBLE_TYPE:
						fi.field.setDouble(o, Double.parseDouble(value.toString()));
						break;
					case STRING_TYPE:
						fi.field.set(o, value.toString());
						break;
					default:
						fi.field.set(o, value);
						break;
					}
				} catch (Exception ex) {
					Log.d("Storm8", "error on setting " + cls.getName() + "." + fi.field.getName(), ex);
				}
			}
    }
	
    /**
     * Must be called just after START_OBJECT is read. It consumes tokens through the matching
     * END_OBJECT, recursing into nested containers, so the next token read belongs to whatever
     * follows the object.
     */
    public void passObject(JsonParser jp) throws JsonParseException, IOException {
        JsonToken jt;
        for(jt = jp.nextToken(); jt != null && jt != JsonToken.END_OBJECT; jt = jp.nextToken()) {
        	switch(jt) {
        		case START_ARRAY:
        			passArray(jp);
        			break;
        		case START_OBJECT:
                	passObject(jp);
        			break;
        	}
        }
    }
    
    /**
     * Counterpart of passObject for arrays, ending after the matching END_ARRAY.
     */
    public void passArray(JsonParser jp) throws JsonParseException, IOException {
        JsonToken jt;
        for(jt = jp.nextToken(); jt != null && jt != JsonToken.END_ARRAY; jt = jp.nextToken()) {
        	switch(jt) {
        		case START_ARRAY:
        			passArray(jp);
        			break;
        		case START_OBJECT:
                	passObject(jp);
        			break;
        	}
        }
    }

    /**
     * Reads the rest of the current object straight into o, resolving each key with getFieldInfo.
     * Values of unknown keys are skipped with the pass methods so nesting stays aligned; unknown
     * primitives need no skipping, since each is a single token. A container is parsed with the
     * property's element class and assigned only if it is an instance of the property's raw class.
     * An ArrayList result fits a List field but not a Map field, and a nested object with a known
     * "type" can fill a property of that class. Assignment errors are ignored.
     */
    public void parseTypedObject(JsonParser jp, Object o) throws JsonParseException, IOException {
    	Class cls = o.getClass();
    	
        JsonToken jt;
        FieldInfo fi;
    	String name = null;
        for(jt = jp.nextToken(); jt != null && jt != JsonToken.END_OBJECT; jt = jp.nextToken()) {
        	// Resetting fi for each token means a value with no usable preceding key is skipped.
        	fi = null;
        	switch(jt) {
        		case FIELD_NAME:
        			name = jp.getCurrentName();
        			break;
            	case START_ARRAY: {
            		if(name!=null && name.length()>0) {
            			fi = getFieldInfo(cls, name);
            		}

            		if (fi!=null) {
	                	Object obj = parseArray(jp, fi.genericType, fi.genericFieldType);
            			if (fi.type.isInstance(obj)) {
        					try {
	        					if (fi.setter!=null) {
	        						fi.setter.invoke(o, obj);
	        					}
	        					else if (fi.field!=null) {
	        						fi.field.set(o, obj);
	        					}
							} catch (Exception ex) {
							}
            			}
            		} else {
            			passArray(jp);
            		}
            		break;
            	}
            	case START_OBJECT: {
            		if(name!=null && name.length()>0) {
            			fi = getFieldInfo(cls, name);
            		}

            		if (fi!=null) {
	                	Object obj = parseObject(jp, fi.genericType, fi.genericFieldType);
            			if (fi.type.isInstance(obj)) {
        					try {
	        					if (fi.setter!=null) {
	        						fi.setter.invoke(o, obj);
	        					}
	        					else if (fi.field!=null) {
	        						fi.field.set(o, obj);
	        					}
							} catch (Exception ex) {
							}
            			}
            		} else {
            			passObject(jp);
            		}

                	break;
            	}
            	default: {
            		if(name!=null && name.length()>0) {
            			fi = getFieldInfo(cls, name);
            		}

            		if (fi!=null) {
            			// Coerced by the property's class. A null result, such as JSON null in a
            			// string property or an out-of-range enum ordinal, leaves the property
            			// unchanged.
            			Object obj = parsePrimitive(jp, jt, fi.type, fi.fieldType);
                		if (obj!=null) {
            				try {
	        					if (fi.setter!=null) {
	        						fi.setter.invoke(o, obj);
	        					}
	        					else if (fi.field!=null) {
	        						fi.field.set(o, obj);
	        					}
            					} catch (Exception ex) {
            					}
                		}
        			}
            		break;
            	}
        	}
        }
    }
    
    /**
     * A JSON null is written as null; strings and any other tokens are written as strings.
     */
    public void writePrimitive(JsonParser jp, JsonToken jt, JsonGenerator jg) throws JsonParseException, IOException {
    	switch(jt) {
    		case VALUE_TRUE:
    		case VALUE_FALSE:
    			jg.writeBoolean(jp.getBooleanValue());
    			break;
    		case VALUE_NUMBER_INT:
    			// Integers beyond int range are written as longs.
    			try {
        			jg.writeNumber(jp.getIntValue());
    			}
    			catch(Exception e) {
    				jg.writeNumber(jp.getLongValue());
    			}
    			break;
    		case VALUE_NUMBER_FLOAT:
    			try {
        			// Decimals are written as floats when floatValue finds no loss, and otherwise
        			// as doubles, so 1.23456789 keeps all its digits.
        			jg.writeNumber(floatValue(jp));
    			}
    			catch(Exception e) {
    				jg.writeNumber(jp.getDoubleValue());
    			}
    			break;
    		case VALUE_NULL:
    			jg.writeNull();
    			break;
    		default:
    			jg.writeString(jp.getText());
    			break;
    	}
    }
    
    /**
     * Called after the caller has consumed START_OBJECT, so it writes the start itself. It then
     * copies every token through the matching END_OBJECT, which it also writes. writeArray works
     * the same way for arrays.
     */
    public void writeObject(JsonParser jp, JsonGenerator jg) throws JsonParseException, IOException {
		jg.writeStartObject();
        JsonToken jt;
        for(jt = jp.nextToken(); jt != null && jt != JsonToken.END_OBJECT; jt = jp.nextToken()) {
        	switch(jt) {
        		case FIELD_NAME:
        			jg.writeFieldName(jp.getCurrentName());
        			break;
        		case START_ARRAY:
        			writeArray(jp, jg);
        			break;
        		case START_OBJECT:
                	writeObject(jp, jg);
        			break;
        		default:
            		writePrimitive(jp, jt, jg);
        			break;
        	}
        }
		jg.writeEndObject();
    }
    
    public void writeArray(JsonParser jp, JsonGenerator jg) throws JsonParseException, IOException {
		jg.writeStartArray();
        JsonToken jt;
        for(jt = jp.nextToken(); jt != null && jt != JsonToken.END_ARRAY; jt = jp.nextToken()) {
        	switch(jt) {
        		case START_ARRAY:
        			writeArray(jp, jg);
        			break;
        		case START_OBJECT:
                	writeObject(jp, jg);
        			break;
        		default:
            		writePrimitive(jp, jt, jg);
        			break;
        	}
        }
		jg.writeEndArray();
    }
    
    /**
     * Writes a copy of the current object that holds only the listed keys; the values of other
     * keys are consumed by the pass methods. copy carries from a key to its value, so fields {"a"}
     * applied to {"a":1,"b":[2]} writes {"a":1}.
     */
    private void writeFields(JsonParser jp, JsonGenerator jg, String []fields) throws JsonParseException, IOException {
    	boolean copy = false;
    	HashSet<String> fieldNames = new HashSet<String>();
    	
    	for (String s : fields) {
    		fieldNames.add(s);
    	}
    	
		jg.writeStartObject();
        JsonToken jt;
        for(jt = jp.nextToken(); jt != null && jt != JsonToken.END_OBJECT; jt = jp.nextToken()) {
        	switch(jt) {
        		case FIELD_NAME:
        			String fieldName = jp.getCurrentName();
        			copy = fieldNames.contains(fieldName);
        			if (copy)
        				jg.writeFieldName(fieldName);
        			break;
        		case START_ARRAY:
        			if (copy)
        				writeArray(jp, jg);
        			else
        				passArray(jp);
        			break;
        		case START_OBJECT:
        			if (copy)
        				writeObject(jp, jg);
        			else
        				passObject(jp);
        			break;
        		default:
        			if (copy)
        				writePrimitive(jp, jt, jg);
        			break;
        	}
        }
		jg.writeEndObject();
    }
    
    /**
     * Finds top-level keys equal to metaFieldName whose value is an object, and writes each such
     * object filtered to fields. Other top-level values are skipped. Nothing is written when the
     * document is not an object. Exceptions are caught here, so output may stop partway through.
     */
    public void writeGameDataFields(String content, OutputStream output, String metaFieldName, String[] fields) {
		try {
	    	JsonParser jp = jsonFactory.createJsonParser(content);
	    	JsonGenerator jg = jsonFactory.createJsonGenerator(output);
	    	// With auto-close off, closing the generator flushes it but leaves the caller's stream
	    	// open.
	    	jg.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
	    	
	    	JsonToken jt = jp.nextToken();
	        if (jt == JsonToken.START_OBJECT) {
	        	boolean copy = false;
	        	for(jt = jp.nextToken(); jt != null && jt != JsonToken.END_OBJECT; jt = jp.nextToken()) {
	            	switch(jt) {
	            		case FIELD_NAME:
	            			String name = jp.getCurrentName();
	            			// copy stays set until the next key. Only an object value under the
	            			// matching key is written, and an array under it is skipped.
	            			copy = metaFieldName.equals(name);
	            			break;
	            		case START_ARRAY:
	            			passArray(jp);
	            			break;
	            		case START_OBJECT:
	            			if (copy)
	            				writeFields(jp, jg, fields);
	            			else
	                        	passObject(jp);
	            			break;
	            	}
	            }
	        	jg.flush();
	        	jg.close();
		    	jp.close();
	        }
		} catch (Exception e) {
			
		}
	}
}
