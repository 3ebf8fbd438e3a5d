/*
 * Checks that the literal resource ids held in the *Ids classes match the ids of the packaged
 * resources. The first test reads the public*.xml pin files and checks each pinned id against
 * Resources.getIdentifier and against any field of the same name in a holder of that type. The
 * second test walks holder fields and checks each against its packaged id. For holders not in
 * USED_WHOLE it limits itself to names this app's own res defines. The paths are relative, so the
 * tests need the module directory as their working directory.
 */
package app.alerts.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import com.commonsware.cwac.richedit.RichEditLayoutIds;
import com.commonsware.cwac.richedit.RichEditToolbarIds;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The code holds resource ids as literals (the *Ids classes): each must be the id of the packaged
 * resource of the same name.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources resources = context.getResources();

    /**
     * Each row pairs a resource type with a class of int constants of that type. A type can have
     * several holders, as id and layout do.
     */
    private static final Object[][] HOLDERS = {
        {"id", IdIds.class}, {"id", RichEditToolbarIds.class}, {"layout", LayoutIds.class},
        {"layout", RichEditLayoutIds.class}, {"menu", ResourceIds.class}, {"plurals", CommonIds.class},
        {"anim", AnimResources.class}, {"array", ArrayIds.class}, {"dimen", DimenIds.class},
        {"style", StyleIds.class}, {"string", StringIds.class}, {"drawable", DrawableIds.class},
    };

    /** The holders whose every name the code uses; of the others, the names this app's res defines. */
    private static final List<Class<?>> USED_WHOLE = Arrays.asList(IdIds.class, LayoutIds.class,
            ResourceIds.class, CommonIds.class, AnimResources.class, ArrayIds.class, DimenIds.class,
            StyleIds.class);

    @Test
    public void eachPinIsThePackagedIdAndTheHolderValue() throws Exception {
        // Only files named public*.xml under src/main/res/values are read as pin files.
        File[] pinFiles = new File("src/main/res/values").listFiles(
                (dir, name) -> name.startsWith("public") && name.endsWith(".xml"));
        int pins = 0;
        for (File file : pinFiles) {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                    .getElementsByTagName("public");
            // pins counts every public element across all files, and the final check needs at
            // least one so the test cannot pass having read nothing.
            for (int i = 0; i < nodes.getLength(); i++, pins++) {
                Element pin = (Element) nodes.item(i);
                String type = pin.getAttribute("type");
                String name = pin.getAttribute("name");
                // Integer.decode also accepts hex written with a 0x prefix.
                int id = Integer.decode(pin.getAttribute("id"));
                String what = file.getName() + ": " + type + "/" + name;
                // getIdentifier returns 0 for an unknown name, so a pin for a resource that is not
                // packaged fails here.
                assertEquals(what, id, resources.getIdentifier(name, type, context.getPackageName()));
                for (Object[] holder : HOLDERS) {
                    // A pin is compared with every holder of its type that declares that field;
                    // holders without the name are skipped.
                    if (holder[0].equals(type) && hasField((Class<?>) holder[1], name)) {
                        assertEquals(what + " in " + ((Class<?>) holder[1]).getSimpleName(),
                                id, ((Class<?>) holder[1]).getField(name).getInt(null));
                    }
                }
            }
        }
        assertTrue(pins > 0);
    }

    @Test
    public void eachDefinedNameOfTheUsedHoldersHasItsHolderValue() throws Exception {
        for (Object[] holder : HOLDERS) {
            // Whole holders have every field checked. Others keep only names from ownNames, which
            // returns names only for string and drawable. RichEditToolbarIds and RichEditLayoutIds
            // therefore get an empty list, and they are checked only through pins in the first
            // test.
            boolean whole = USED_WHOLE.contains(holder[1]);
            List<String> own = whole ? null : ownNames((String) holder[0]);
            for (Field field : ((Class<?>) holder[1]).getFields()) {
                if (!whole && !own.contains(field.getName())) {
                    continue;
                }
                int packaged = resources.getIdentifier(field.getName(), (String) holder[0],
                        context.getPackageName());
                // A field with no packaged resource of that name gives 0 and is skipped, not
                // failed.
                if (packaged != 0) {
                    assertEquals(holder[0] + "/" + field.getName() + " is not pinned",
                            field.getInt(null), packaged);
                }
            }
        }
    }

    /** The strings of src/main/res/values and the drawables of src/main/res/drawable. */
    private static List<String> ownNames(String type) throws Exception {
        List<String> names = new ArrayList<>();
        if (type.equals("drawable")) {
            for (String file : new File("src/main/res/drawable").list()) {
                // The name ends at the first dot, so "icon.9.png" gives "icon". A file name with
                // no dot gives -1 and substring throws.
                names.add(file.substring(0, file.indexOf('.')));
            }
        } else if (type.equals("string")) {
            // Every values file is parsed, including the pin files, and only its string elements
            // are kept.
            for (File file : new File("src/main/res/values").listFiles()) {
                NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                        .getElementsByTagName("string");
                for (int i = 0; i < nodes.getLength(); i++) {
                    names.add(((Element) nodes.item(i)).getAttribute("name"));
                }
            }
        }
        return names;
    }

    private static boolean hasField(Class<?> cls, String name) {
        try {
            // getField finds only public fields, including inherited ones. Anything else counts as
            // absent.
            cls.getField(name);
            return true;
        } catch (NoSuchFieldException e) {
            return false;
        }
    }
}
