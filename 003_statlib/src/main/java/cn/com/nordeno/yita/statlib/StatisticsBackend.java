/*
 * Splits each incoming array of computed statistics into separate output streams, one for each
 * enabled operation. The constructor registers a port only for each operation flagged in the ops
 * array. apply then reads the array slots in the fixed order mean, variance, max, min, and pushes
 * each value to its port under the same key.
 */
package cn.com.nordeno.yita.statlib;

import cn.com.nordeno.yita.Flow;
import cn.com.nordeno.yita.PushPort;
import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.transform.SymmetricTransform;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The backend component of the SummaryStatistics component.
 *
 */
@InterfaceAudience.Private
class StatisticsBackend<OKT, IVT> extends SymmetricTransform<OKT, Object[]> {

    static final Logger LOG = LoggerFactory.getLogger(StatisticsBackend.class);

    protected final PushPort<OKT, Double> mean;
    protected final PushPort<OKT, Double> variance;
    protected final PushPort<OKT, IVT> max;
    protected final PushPort<OKT, IVT> min;
    
    /**
     * Indexed by SummaryStatistics.Ops.pos; these flags decide both which ports exist and which
     * array slots apply reads, so they must match the layout of incoming arrays.
     */
    protected final boolean[] ops;

    public StatisticsBackend(boolean[] ops) {
        super();
        this.setName("backend");
        
        this.ops = ops;
        // A disabled operation leaves its field null, so the matching accessor returns null.
        this.mean = (ops[SummaryStatistics.Ops.MEAN.pos]) ? add(new PushPort<OKT, Double>("mean")) : null;
        this.variance = (ops[SummaryStatistics.Ops.VAR.pos]) ? add(new PushPort<OKT, Double>("variance")) : null;
        this.max = (ops[SummaryStatistics.Ops.MAX.pos]) ? add(new PushPort<OKT, IVT>("max")) : null;
        this.min = (ops[SummaryStatistics.Ops.MIN.pos]) ? add(new PushPort<OKT, IVT>("min")) : null;
    }

    @Override
    protected void apply(OKT key, Object[] value, Flow context) throws IOException {
        LOG.debug("Calling apply for key {} with {}", key, value);

        // The array holds only the enabled statistics: with VAR and MIN enabled, value[0] is the
        // variance and value[1] the minimum.
        int offset = 0;
        if (ops[SummaryStatistics.Ops.MEAN.pos]) {
            context.push(mean, key, (double) value[offset]);
            offset++;
        }

        if (ops[SummaryStatistics.Ops.VAR.pos]) {
            context.push(variance, key, (double) value[offset]);
            offset++;
        }

        if (ops[SummaryStatistics.Ops.MAX.pos]) {
            context.push(max, key, (IVT) value[offset++]);
        }

        if (ops[SummaryStatistics.Ops.MIN.pos]) {
            context.push(min, key, (IVT) value[offset++]);
        }
    }

    public PushPort<OKT, Double> mean() {
        return mean;
    }

    public PushPort<OKT, Double> variance() {
        return variance;
    }

    public PushPort<OKT, IVT> max() {
        return max;
    }

    public PushPort<OKT, IVT> min() {
        return min;
    }

}
