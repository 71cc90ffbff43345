/*
 * Bean with an id, notes, a raw tags List and tracks held as Object, each with a plain getter and
 * setter.
 */
package dastest.coll;

import java.util.List;

public class Album {

	private Long id;
	private String notes;
	private List tags;
	// a List, or the List DataObject of DASHelper.getList
	private Object tracks;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public List getTags() {
		return tags;
	}

	public void setTags(List tags) {
		this.tags = tags;
	}

	public Object getTracks() {
		return tracks;
	}

	public void setTracks(Object tracks) {
		this.tracks = tracks;
	}
}
