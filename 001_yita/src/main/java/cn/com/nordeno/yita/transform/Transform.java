package cn.com.nordeno.yita.transform;

import cn.com.nordeno.yita.Flow;
import cn.com.nordeno.yita.Flowlet;
import cn.com.nordeno.yita.PushPort;
import cn.com.nordeno.yita.PushSlot;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

/**
 * A flowlet that handles each pushed key-value pair on its own, pushing none or more pairs out.
 *
 * @param <IK> the type of input key
 * @param <IV> the type of input value
 * @param <OK> the type of output key
 * @param <OV> the type of output value
 */
@InterfaceAudience.Public
public abstract class Transform<IK, IV, OK, OV> extends Flowlet {

    /**
     * Field initialisers run right after the Flowlet constructor, so this slot and port are the
     * first ones added and become the defaults; subclasses add theirs afterwards.
     */
    private final PushSlot<IK, IV> inputSlot = add(new InputSlot());
    private final PushPort<OK, OV> outputPort = add(new PushPort<OK, OV>());

    public Transform() {
        super();
    }

    /**
     * Processes one key-value pair arriving through the input slot.
     *
     * @param key the input key
     * @param value the input value
     * @param flow pushes to the output port by default, or to any other port of this flowlet
     * @throws IOException in case of I/O error
     */
    protected abstract void apply(IK key, IV value, Flow flow) throws IOException;

    /**
     * Returns the default input slot, whose pairs are handed to {@link #apply}.
     *
     * @return The InputSlot
     */
    public PushSlot<IK, IV> in() {
        return inputSlot;
    }

    /**
     * Returns the default output port.
     *
     * @return The OutputPort
     */
    public PushPort<OK, OV> out() {
        return outputPort;
    }

    /**
     * The input of a transform.
     */
    private final class InputSlot extends PushSlot<IK, IV> {
        @Override
        public void accept(IK key, IV value, Flow flow) throws IOException {
            apply(key, value, flow);
        }
    }
}
