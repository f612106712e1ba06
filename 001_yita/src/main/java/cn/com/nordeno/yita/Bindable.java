package cn.com.nordeno.yita;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Public
public abstract class Bindable<K, V> {
	protected static final Logger LOG = LoggerFactory.getLogger(Bindable.class);
	
	private final Class<? extends Flowlet> ownableClass;
	private Flowlet owner = null;
	private BindableList<?> container = null;
	/**
	 * -1 marks an unattached Bindable. attach accepts only a Bindable whose id is still negative.
	 */
	private int id = -1;
	private String tag = null;
	
	/** Construct a Bindable */
	protected Bindable(Class<? extends Flowlet> ownableClass, String tag) {
		// A null class widens to Flowlet, so any Flowlet type is accepted as owner.
		this.ownableClass = ownableClass != null ? ownableClass : Flowlet.class;
		this.tag = tag;
	}
	
	public final int getId() {
		return id;
	}

	public String getTag() {
		return tag;
	}
	
	public Bindable<K, V> setTag(String tag) {
		this.tag = tag;
		return this;
	}

	public final Flowlet getFlowlet() {
		return owner;
	}

	public final Class<? extends Flowlet> getOwnableClass() {
		return ownableClass;
	}
	
	public final BindableList<?> getContainer() {
		return container;
	}

	
	public boolean isDefault() {
		// An unattached Bindable is never the default, because it has no container to ask.
		return container == null ? false : this == container.getDefault();
	}
	
	public Bindable<K, V> setDefault() {
		// Only an attached Bindable can become its container's default. Otherwise this throws
		// IllegalStateException.
		if (container == null)
			throw new IllegalStateException();
		container.setDefault(this);
		return this;
	}


	/**
	 * Attaches this Bindable to its owning Flowlet and container under the given ID.
	 */
	final void attach(Flowlet owner, BindableList<?> container, int id) {
		// Owner, container and id are set together below. A second attach throws, so each Bindable
		// joins exactly one owner.
		assert owner != null;
		assert container != null;
		assert id >= 0;
		
		//	Bindable already owned
		if (this.owner != null)
			throw new IllegalStateException(this + " already owned by " + this.owner);

		//	Bindable already in a container
		if (this.container != null)
			throw new IllegalStateException(this + " already in " + this.container);
	
		// A non-negative id also counts as an existing attachment, even if owner and container are
		// null.
		if (this.id >= 0)
			throw new IllegalStateException(this + " already has ID " + this.id);

		this.owner = owner;
		this.container = container;
		this.id = id;
	}
	
	/**
	 * Returns if this Bindable is the source or target of any Edge in the Workflow
	 * @return	true	if this Bindable participates in any Edge in the Workflow
	 */
	public abstract boolean isBound();
	
	public abstract void unbind(Bindable<?, ?> b);
	public abstract void unbind();

	/**
	 * FOR INTERNAL USE ONLY
	 */
	@InterfaceAudience.Private
	protected abstract void unbindFrom(Bindable<?, ?> b);

	/**
	 * Return a user friendly representation of this Bindable.
	 */
	@Override
	public String toString() {
		// Output looks like Foo@1a2b[tag: 'in' owner.3]. A null tag prints as null without quotes,
		// and the owner and id appear only once attached.
		StringBuilder s = new StringBuilder(super.toString());
		
		s.append("[tag: ");
		if (tag != null) {
			s.append("'");
			s.append(tag);
			s.append("'");
		} else {
			s.append(tag);
		}
		
		Flowlet ownerFlowlet = getFlowlet();
		if (ownerFlowlet != null) {
			s.append(" ");
			s.append(ownerFlowlet);
			s.append('.');
			s.append(this.id);
		}
		s.append("]");
		return s.toString();
	}
	
	/**
	 * A List of Bindables. The simple list structure is extended to include:
	 * <ol>
	 * <li> the owning Flowlet
	 * </ol>
	 * 
	 */
	public interface BindableList<T extends Bindable<?, ?>> extends List<T> {
		/**
		 * Returns the owner of this List.
		 */
		Flowlet getOwner();
		
		/**
		 * If this List has a default Bindable.
		 */
		boolean hasDefault();
		
		/**
		 * The default Bindable of this List.
		 */
		T getDefault();
		
		/**
		 * Sets the default Bindable for this List.
		 */
		void setDefault(Object bindable);
		
		T get(String tag);
		
		T getByID(int id);
	}

}
