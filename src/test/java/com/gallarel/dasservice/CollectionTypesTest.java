/*
 * Saves an Album whose tag bag holds a duplicate and whose track list holds three elements, then
 * loads it in a separate Tx.platform call. It checks the collection wrapper classes, the element
 * order and the owner DataObject each wrapper fills. A second test round-trips long text through
 * both an entity load and plain SQL.
 */
package com.gallarel.dasservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallarel.dataservice.hibernate.MatrixPersistentBag;
import com.gallarel.dataservice.hibernate.MatrixPersistentList;

import commonj.sdo.DataObject;

import dastest.coll.Album;
import example.person.PersonExample;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.emf.ecore.EStructuralFeature;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SDO collection types and the dialect, on an entity saved and loaded through the platform
 * service.
 */
public class CollectionTypesTest {

	/**
	 * Set once before all tests and shared by both.
	 */
	static DASService das;

	@BeforeClass
	public static void start() throws Exception {
		PersonExample.start();
		das = DASAgent.getDASService();
	}

	/**
	 * The owner DataObject whose feature holds the elements of a loaded collection.
	 */
	static DataObject featureOwner(Object collection, Class persistentClass, String field) throws Exception {
		// Reads the elements field from the superclass, PersistentBag or PersistentList, which the
		// Matrix subclasses assign in beforeInitialize. The stored EMF list is cast to a Setting,
		// whose getEObject gives the owner.
		Field elements = persistentClass.getSuperclass().getDeclaredField(field);
		elements.setAccessible(true);
		return (DataObject) ((EStructuralFeature.Setting) elements.get(collection)).getEObject();
	}

	@Test
	public void collectionsLoadIntoTheOwnersFeatures() throws Exception {
		Album album = new Album();
		// A mutable copy with "rock" twice, because a bag keeps duplicates.
		album.setTags(new ArrayList(Arrays.asList("rock", "live", "rock")));
		DataObject tracks = DASHelper.getList();
		tracks.getList("list").addAll(Arrays.asList("one", "two", "three"));
		album.setTracks(tracks);
		Tx.platform(() -> { das.save(album); return null; });

		Tx.platform(() -> {
			Album loaded = (Album) das.load(album.getId(), "dastest.coll.Album");
			assertTrue(loaded.getTags() instanceof MatrixPersistentBag);
			// Bag order is not fixed, so the tags are sorted before comparing, and both "rock"
			// entries survive.
			List tags = new ArrayList(loaded.getTags());
			java.util.Collections.sort(tags);
			assertEquals(Arrays.asList("live", "rock", "rock"), tags);
			assertTrue(loaded.getTracks() instanceof MatrixPersistentList);
			// The list keeps insertion order, so it is compared unsorted.
			assertEquals(Arrays.asList("one", "two", "three"), new ArrayList((List) loaded.getTracks()));

			DataObject bagOwner = featureOwner(loaded.getTags(), MatrixPersistentBag.class, "bag");
			assertEquals("dastest.coll.Album", DASHelper.getEntityName(bagOwner));
			// The count is three, not two, because the owner's feature holds the duplicate as
			// well.
			assertEquals(3, bagOwner.getList("tags").size());
			DataObject listOwner = featureOwner(loaded.getTracks(), MatrixPersistentList.class, "list");
			assertEquals(Arrays.asList("one", "two", "three"), new ArrayList(listOwner.getList("tracks")));
			return null;
		});
	}

	@Test
	public void longTextIsSavedAndReadBackWhole() throws Exception {
		StringBuilder text = new StringBuilder();
		// The phrase is 32 characters long. Thirty-one copies give 992, so the loop stops at 32
		// copies, 1024 characters, far past 255.
		while (text.length() < 1000)
			text.append("text longer than a varchar(255) ");
		Album album = new Album();
		album.setNotes(text.toString());
		Tx.platform(() -> { das.save(album); return null; });
		// The text is read back both by entity load and by raw SQL on matrixDS, so neither path
		// may cut it short.
		assertEquals(text.toString(), Tx.platform(() -> ((Album) das.load(album.getId(), "dastest.coll.Album")).getNotes()));
		assertEquals(text.toString(), Tx.platform(() -> das.querySQLValue("select notes from dastest_album where id = ?",
				new Object[] { album.getId() }, "matrixDS")));
	}
}
