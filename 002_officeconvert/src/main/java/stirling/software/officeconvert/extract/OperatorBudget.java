package stirling.software.officeconvert.extract;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.pdfbox.contentstream.operator.Operator;

import stirling.software.officeconvert.memory.Admission;

/**
 * Counts the content operators and forms one pass runs; once either count is spent the rest are
 * skipped and one warning says what was left out.
 */
final class OperatorBudget {

    private static final Log LOG = LogFactory.getLog(OperatorBudget.class);

    /** Operators one pass may run. */
    private static final long MAX_OPERATORS = 5_000_000L;

    private final String warning;
    private final int maxForms;
    private long operators;
    private int forms;
    private boolean warned;

    OperatorBudget(String pass, int maxForms) {
        this.warning = "Too many drawing operators while " + pass + ": the rest of the page is left out";
        this.maxForms = maxForms;
    }

    OperatorBudget(String subject, String task, String consequence) {
        this.warning = subject + " holds too many operators for " + task + ": " + consequence;
        this.maxForms = Integer.MAX_VALUE;
    }

    /** Whether the operator may run; checks for a stopped job every few thousand. */
    boolean run(Operator operator) {
        if ((++operators & 0xFFF) == 0) {
            Admission.checkpoint();
        }
        return operators <= MAX_OPERATORS || spent();
    }

    /** Whether one more form may be drawn. */
    boolean form() {
        return ++forms <= maxForms || spent();
    }

    private boolean spent() {
        if (!warned) {
            warned = true;
            LOG.warn(warning);
        }
        return false;
    }
}
