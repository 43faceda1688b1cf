/*
 * The start: does the host's part for the two payable bill plugins. It fills the stand-in store,
 * opens the bill form or the bill list, and passes the user's clicks and answers to the stand-in
 * view. Commands come from standard input, one a line; see the README.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.formplugin.payablebill.PayableEleBillEdit;
import kd.tmc.cdm.formplugin.payablebill.PayableEleBillList;
import kd.tmc.fbp.common.helper.TmcParameterHelper;

public class PayableBillExample {
    private static final String BILL = "cdm_payablebill";
    /**
     * The form opened by the last edit or list command; it stays null until one of them runs, and
     * until then the commands that act on a form are rejected.
     */
    private static FormView view;
    /**
     * How many of view's shown lines have already gone to standard output; open resets it to 0 so
     * that every line of a newly opened form prints once.
     */
    private static int printed;

    public static void main(String[] args) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Reads until the end of input; each nonblank line that does not start with # is echoed
        // after "> " and run as one command.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String failure = null;
            // A failing command is caught and held, so the lines the form showed before it failed
            // still print first, followed by the "cannot:" line, and the loop goes on with the
            // next line.
            try {
                run(line.split("\\s+"));
            } catch (RuntimeException | ParseException e) {
                // A failure without a message is shown by its toString, which names the exception
                // class.
                failure = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            if (view != null) {
                List<String> shown = view.getShown();
                // Prints only the lines added since the last command: if 3 lines had been printed
                // and the view now holds 5, the items at index 3 and 4 print and printed becomes
                // 5.
                shown.subList(printed, shown.size()).forEach(shownLine -> System.out.println("  " + shownLine));
                printed = shown.size();
            }
            if (failure != null) {
                System.out.println("  cannot: " + failure);
            }
        }
    }

    private static void run(String[] words) throws ParseException {
        // words[0] is never empty, because blank lines are skipped and the line is trimmed before
        // it is split.
        String command = words[0];
        if ("add".equals(command)) {
            // add ENTITY name=value ... builds one record of that entity; a later word with the
            // same name overwrites an earlier one.
            DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(words[1]));
            for (int i = 2; i < words.length; i++) {
                // The limit of 2 keeps any further "=" in the value, so a=b=c sets a to the text
                // "b=c".
                String[] field = words[i].split("=", 2);
                String[] entryField = field[0].split("\\.", 2);
                // A dotted name such as entry.debtbillid=1 goes into the entry named before the
                // dot; each dotted word adds its own row holding that one field, so two dotted
                // words give two rows.
                if (entryField.length == 2) {
                    if (record.get(entryField[0]) == null) {
                        record.set(entryField[0], new DynamicObjectCollection());
                    }
                    DynamicObject row = new DynamicObject(new DynamicObjectType(entryField[0]));
                    row.set(entryField[1], value(field[1]));
                    ((DynamicObjectCollection) record.get(entryField[0])).add(row);
                } else {
                    record.set(field[0], value(field[1]));
                }
            }
            // The id is checked only after all fields are set, so it may appear anywhere in the
            // line; nothing is saved without it.
            if (record.getPkValue() == null) {
                throw new IllegalArgumentException("a record needs an id");
            }
            BusinessDataServiceHelper.save(new DynamicObject[]{record});
        } else if ("param".equals(command)) {
            // param ORG name=value sets a parameter of the cdm app for the organisation with that
            // id, for example param 1 ishavedraftbillno=true.
            String[] parameter = words[2].split("=", 2);
            TmcParameterHelper.setAppParameter(AppMetadataCache.getAppInfo("cdm").getId(), Long.parseLong(words[1]),
                    parameter[0], value(parameter[1]));
        } else if ("edit".equals(command)) {
            // edit ID opens the payable bill form on the record with id value(ID), which is a Long
            // for a plain number; open replaces any form already open.
            open(FormView.openBill(new PayableEleBillEdit(), BILL, value(words[1])));
        } else if ("list".equals(command)) {
            // list COLUMNS passes the comma-separated column names on unchanged.
            open(FormView.openList(new PayableEleBillList(), BILL, words[1]));
        } else if ("show".equals(command)) {
            // show prints at once, so its line comes before any lines the open form shows in the
            // same round.
            System.out.println("  " + Arrays.toString(BusinessDataServiceHelper.load(new Object[]{value(words[2])},
                    EntityMetadataCache.getDataEntityType(words[1]))));
        } else if (view == null) {
            throw new IllegalStateException(Arrays.asList("select", "op", "reply", "close").contains(command)
                    ? "no open form" : "unknown command " + command);
        } else if ("select".equals(command)) {
            List<Long> ids = new ArrayList<>();
            // select 1,2,3 takes a comma list with no spaces; if one id fails Long.valueOf, the
            // whole command fails before the selection changes.
            Arrays.stream(words[1].split(",")).forEach(id -> ids.add(Long.valueOf(id)));
            view.setSelectedIds(ids);
        } else if ("op".equals(command)) {
            view.invokeOperation(words[1]);
        } else if ("reply".equals(command)) {
            // Only the first letter is capitalised, so reply yes, reply no and reply cancel name
            // Yes, No and Cancel; a word that matches no constant makes valueOf throw.
            view.reply(MessageBoxResult.valueOf(words[1].substring(0, 1).toUpperCase() + words[1].substring(1)));
        } else if ("close".equals(command)) {
            // close with no fields passes null as the dialog's return, the case the edit tests use
            // for a dialog that returns nothing; with fields it passes a map of them.
            HashMap<String, Object> returnData = words.length == 1 ? null : new HashMap<>();
            for (int i = 1; i < words.length; i++) {
                String[] field = words[i].split("=", 2);
                returnData.put(field[0], value(field[1]));
            }
            view.close(returnData);
        } else {
            throw new IllegalArgumentException("unknown command " + command);
        }
    }

    private static void open(FormView opened) {
        view = opened;
        printed = 0;
    }

    /**
     * A value as typed: a date, a Boolean, a whole number (a Long), a decimal, a stored record
     * (@ENTITY:ID), or else the text itself.
     */
    private static Object value(String text) throws ParseException {
        // The checks run in this order, so 2024-01-31 becomes a date and 42 becomes a Long, not a
        // decimal; SimpleDateFormat is lenient by default, so a day such as 2024-02-30 rolls into
        // March.
        if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } else if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        } else if (text.matches("-?\\d{1,18}")) {
            return Long.valueOf(text);
        } else if (text.matches("-?\\d+\\.\\d+")) {
            return new BigDecimal(text);
        } else if (text.startsWith("@")) {
            // @bos_org:1 loads the bos_org record with id "1"; the id is passed as the text after
            // the colon, not as a number.
            String[] reference = text.substring(1).split(":", 2);
            DynamicObject[] records = BusinessDataServiceHelper.load(new Object[]{reference[1]},
                    EntityMetadataCache.getDataEntityType(reference[0]));
            // A reference to a record that is not stored fails the command instead of passing null
            // on.
            if (records.length == 0) {
                throw new IllegalArgumentException("no stored " + text.substring(1));
            }
            return records[0];
        }
        return text;
    }
}
