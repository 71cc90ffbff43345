package dastest.coll;

import java.util.List;

public class Album {

	private Long id;
	private String notes;
	private List tags;
	private List tracks;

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

	public List getTracks() {
		return tracks;
	}

	public void setTracks(List tracks) {
		this.tracks = tracks;
	}
}
