package com.evvimex.ojokolokolo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * What a playlist and the expander that builds it carry besides the tracks: its identity (which is
 * also the asset folder of its tracks), the class of the screen that owns it, the metadata that the
 * managers copy, and the four parallel track arrays it was built from.
 */
class PlaylistInfo {
  public String id;
  public String ownerClassName;
  public String title, description, author, category, artwork, version, creator, info, annotation,
      image, imageUrl, summary, settings, flags, mode, options, parentId, parentName, mixFilter,
      source, tags;
  public String[] files, titles, descriptions, trackTypes;

  /** The String fields above, in declaration order; they are copied and saved by name. */
  static Field[] stringFields() {
    java.util.List<Field> fields = new java.util.ArrayList<Field>();
    for (Field field : PlaylistInfo.class.getDeclaredFields()) {
      if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) {
        fields.add(field);
      }
    }
    return fields.toArray(new Field[0]);
  }

  void copyInfoFrom(PlaylistInfo other) {
    try {
      for (Field field : stringFields()) {
        field.set(this, field.get(other));
      }
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
    files = other.files;
    titles = other.titles;
    descriptions = other.descriptions;
    trackTypes = other.trackTypes;
  }
}
