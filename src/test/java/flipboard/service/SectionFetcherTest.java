package flipboard.service;

import static flipboard.service.StartServicesTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A section's items come from the server a page at a time, reported on the section's item events. */
@RunWith(RobolectricTestRunner.class)
public class SectionFetcherTest {
    @Test
    public void fetchesPagesUntilTheEndAndReportsEachItem() throws Exception {
        Section section = FlipboardManager.getInstance().getUser()
                .findOrCreateSection("auth/flipboard/coverstories", null, null, "flipboard", null, false);
        List<Section.SectionItemEvent> events = java.util.Collections.synchronizedList(new ArrayList<>());
        section.getItemEventBus().events().subscribe(events::add);

        assertTrue(SectionFetcher.fetchNew(section, false, 2));
        await(() -> events.size() == 3);
        assertEquals("Cover Stories", section.getTitle());
        assertEquals(2, section.getItems().size());
        assertFalse(section.isEndReached());
        assertTrue(events.get(2) instanceof Section.SectionItemEvent.Finished);
        assertFalse(((Section.SectionItemEvent.Finished) events.get(2)).isComplete());

        assertTrue(SectionFetcher.fetchMore(section));
        await(() -> events.size() > 3 && events.get(events.size() - 1) instanceof Section.SectionItemEvent.Finished);
        assertEquals("cover-3", section.getItems().get(2).getId());
        assertTrue(section.isEndReached());
        assertFalse(SectionFetcher.fetchMore(section));
        assertSame(section.getItems().get(2), section.findItemAnywhere("cover-3"));
    }

    @Test
    public void unknownSectionReportsAnError() throws Exception {
        Section section = new Section("sid/none", null, null, "flipboard", null, false);
        List<Section.SectionItemEvent> events = java.util.Collections.synchronizedList(new ArrayList<>());
        section.getItemEventBus().events().subscribe(events::add);
        SectionFetcher.fetchNew(section, false, 0);
        await(() -> !events.isEmpty());
        assertTrue(events.get(0) instanceof Section.SectionItemEvent.Error);
        assertFalse(section.isFetching());
    }
}
