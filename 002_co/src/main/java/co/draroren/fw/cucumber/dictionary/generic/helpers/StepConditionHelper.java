package co.draroren.fw.cucumber.dictionary.generic.helpers;

import co.draroren.fw.store.StoreManager;
import co.draroren.fw.store.StoreType;

/**
 * Lets a test switch the steps off: they run unless the current thread's store holds
 * Boolean.FALSE under {@value #CAN_PROCEED_KEY}.
 */
public class StepConditionHelper {
    public static final String CAN_PROCEED_KEY = "canProceed";

    public static boolean canProceed() {
        Object value = StoreManager.getStore(StoreType.LOCAL_THREAD).getValueFromStore(CAN_PROCEED_KEY);
        return !Boolean.FALSE.equals(value);
    }
}
