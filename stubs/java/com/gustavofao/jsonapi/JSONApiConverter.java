// Stand-in for the gustavofao JSON:API library (com.gustavofao:JSONApi, not served): turns Resource objects into
// JSON:API documents and back, handing the attribute values on to Gson.
package com.gustavofao.jsonapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.gustavofao.jsonapi.Annotations.Type;
import com.gustavofao.jsonapi.Models.ErrorModel;
import com.gustavofao.jsonapi.Models.JSONApiObject;
import com.gustavofao.jsonapi.Models.Resource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Knows the Resource classes it was made with by their {@link Type}. A resource's non-null fields become its
 * "attributes", fields holding another resource its "relationships" ({"data": {"type", "id"}}). Resources of a
 * type it does not know are left out when parsing.
 */
public class JSONApiConverter {
    private final Gson gson = new Gson();
    private final Map<String, Class<? extends Resource>> types = new HashMap<>();

    @SafeVarargs
    public JSONApiConverter(Class<? extends Resource>... classes) {
        for (Class<? extends Resource> type : classes) {
            types.put(typeOf(type), type);
        }
    }

    /** The document {"data": resource}. */
    public String toJson(Resource resource) {
        JsonObject data = new JsonObject();
        data.addProperty("type", typeOf(resource.getClass()));
        if (resource.getId() != null) data.addProperty("id", resource.getId());
        JsonObject attributes = new JsonObject();
        JsonObject relationships = new JsonObject();
        for (Field field : fields(resource.getClass())) {
            Object value = read(field, resource);
            if (value instanceof Resource) {
                JsonObject related = new JsonObject();
                related.addProperty("type", typeOf(value.getClass()));
                related.addProperty("id", ((Resource) value).getId());
                JsonObject relation = new JsonObject();
                relation.add("data", related);
                relationships.add(field.getName(), relation);
            } else if (value != null) {
                attributes.add(field.getName(), gson.toJsonTree(value));
            }
        }
        data.add("attributes", attributes);
        if (relationships.size() > 0) data.add("relationships", relationships);
        JsonObject document = new JsonObject();
        document.add("data", data);
        return document.toString();
    }

    /** The resources and errors of a JSON:API document. */
    public JSONApiObject fromJson(String json) {
        JSONApiObject result = new JSONApiObject();
        JsonObject document = JsonParser.parseString(json).getAsJsonObject();
        if (document.has("errors")) {
            for (JsonElement error : document.getAsJsonArray("errors")) {
                result.getErrors().add(gson.fromJson(error, ErrorModel.class));
            }
        }
        JsonElement data = document.get("data");
        List<JsonElement> items = new ArrayList<>();
        if (data != null && data.isJsonArray()) {
            for (JsonElement item : (JsonArray) data) items.add(item);
        } else if (data != null && data.isJsonObject()) {
            items.add(data);
        }
        for (JsonElement item : items) {
            Resource resource = resource(item.getAsJsonObject());
            if (resource != null) result.getData().add(resource);
        }
        return result;
    }

    private Resource resource(JsonObject item) {
        Class<? extends Resource> type = types.get(item.has("type") ? item.get("type").getAsString() : "");
        if (type == null) return null;
        JsonObject attributes = item.has("attributes") ? item.getAsJsonObject("attributes") : new JsonObject();
        Resource resource = gson.fromJson(attributes, type);
        if (item.has("id")) resource.setId(item.get("id").getAsString());
        JsonObject relationships = item.has("relationships") ? item.getAsJsonObject("relationships") : new JsonObject();
        for (Field field : fields(type)) {
            JsonObject relation = relationships.getAsJsonObject(field.getName());
            if (relation == null || !Resource.class.isAssignableFrom(field.getType()) || !relation.has("data")
                    || !relation.get("data").isJsonObject()) {
                continue;
            }
            Resource related = gson.fromJson("{}", field.getType().asSubclass(Resource.class));
            related.setId(relation.getAsJsonObject("data").get("id").getAsString());
            write(field, resource, related);
        }
        return resource;
    }

    private static String typeOf(Class<?> type) {
        Type annotation = type.getAnnotation(Type.class);
        if (annotation == null) throw new IllegalArgumentException(type.getName() + " has no @Type");
        return annotation.value();
    }

    /** The fields of the class and its superclasses below Resource, without static and transient ones. */
    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Resource.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Object read(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field field, Object target, Object value) {
        try {
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
