/*
 * Persisted diffuser entity. Name, image name, type and cap setting live on the linked Model and
 * are reached through delegating accessors. Max flow, the inflection coefficient, dimensions and
 * neck dimensions are its own columns or foreign rows. The three coefficient lists are staged:
 * setters store plain Double lists, updateForeignCollections turns them into rows of the eager
 * ORMLite collections, and the double[] getters read the collection when it exists and the staged
 * list otherwise.
 */
package com.alrevel.management.types;

import com.alrevel.management.annotations.Alias;
import com.alrevel.management.annotations.Aliases;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Criteria reads these class-level aliases, so a query on name, type or shape is mapped to the
 * Model or dimensions column at the given path.
 */
@Aliases({@Alias(alias = "name",  property = "model.name"),
          @Alias(alias = "type",  property = "model.type"),
          @Alias(alias = "shape", property = "dimensions.shape")})
public class Diffuser extends Persistable {
	public static final transient String MANUAL_DIFFUSER_NAME                = "Manual Register";
	public static final transient String MANUAL_DIFFUSER_IMAGE_NAME          = "manual_register_image.png";
	public static final transient String FLOW_COEFFICIENT_INFLECTION         = "[FLOWCOEFFICIENTINFLECTION]";
	public static final transient String FLOW_COEFFICIENT_LOW                = "[FLOWCOEFFICIENTLOW]";
	public static final transient String FLOW_COEFFICIENT_HIGH               = "[FLOWCOEFFICIENTHIGH]";
	public static final transient String BACKFLOW_COEFFICIENTS_HEADER        = "[BACKFLOWCOEFFICIENTS]";
	// Column definitions for the three foreign keys. ON DELETE RESTRICT stops a referenced
	// dimensions, neckdimensions or model row from being deleted while a diffuser points at it,
	// where the database enforces foreign keys.
	private static final String          DIMENSIONS_CONSTRAINT               = "INTEGER REFERENCES dimensions(id) ON DELETE RESTRICT";
	private static final String          NECK_DIMENSIONS_CONSTRAINT          = "INTEGER REFERENCES neckdimensions(id) ON DELETE RESTRICT";
	private static final String          MODEL_CONSTRAINT                    = "INTEGER REFERENCES model(id) ON DELETE RESTRICT";
	
	// Assigned by the database when the row is created; it stays 0 on a diffuser that was never
	// saved.
	@DatabaseField(generatedId = true)
	private              int                            id;

	@DatabaseField
	private              double                         maxFlow;
	
	// Starts as a fresh Model so the name, image, type and cap setters work on a new diffuser.
	// foreignAutoRefresh loads the full Model when a diffuser is read.
	@DatabaseField(columnDefinition = MODEL_CONSTRAINT,
	               foreign          = true,
	               foreignAutoRefresh = true)
	private Model model = new Model();
	
	@DatabaseField(dataType = DataType.DOUBLE_OBJ)
	private              Double                         flowInflectionCoefficient;
	
	// Eager, so its rows are loaded with the diffuser. The unannotated temp list beside it holds
	// staged values that are not stored until updateForeignCollections copies them.
	@ForeignCollectionField(eager = true)
	private              ForeignCollection<FlowLowCoefficient>  flowLowCoefficients;
	private              List<Double>                           tempFlowLowCoefficients;
	
	@ForeignCollectionField(eager = true)
	private              ForeignCollection<FlowHighCoefficient> flowHighCoefficients;
	private              List<Double>                           tempFlowHighCoefficients;
	
	@ForeignCollectionField(eager = true)
	private              ForeignCollection<BackflowCoefficient>  backflowCoefficients;
	private              List<Double>                           tempBackflowCoefficients;
	
	@DatabaseField(columnDefinition = DIMENSIONS_CONSTRAINT,
	               foreign = true,
	               foreignAutoRefresh = true)
	private              Dimensions     dimensions;
	
	@DatabaseField(columnDefinition = NECK_DIMENSIONS_CONSTRAINT,
	               foreign = true,
	               foreignAutoRefresh = true)
	private              NeckDimensions neckDimensions;
	
	public Diffuser() {}
	
	// The four model values go to the default Model and the three arrays go only to the staged
	// lists. The collections stay null here, so updateForeignCollections cannot run until the
	// diffuser has passed through the ORM.
	public Diffuser( String name, String imageName, Type type, CapPresent capPresent, Dimensions dimensions, NeckDimensions neckDimensions, double maxFlow,
	                 double[] backflowCoefficients, double flowInflectionCoefficient, double[] flowHighCoefficients, double[] flowLowCoefficients) {
		setName(name);
		setImageName(imageName);
		setType(type);
		setCapPresent(capPresent);
		setDimensions(dimensions);
		setNeckDimensions(neckDimensions);
		setFlowInflectionCoefficient(flowInflectionCoefficient);
		setMaxFlow(maxFlow);
		setBackflowCoefficients(backflowCoefficients);
		setFlowHighCoefficients(flowHighCoefficients);
		setFlowLowCoefficients(flowLowCoefficients);
	}
	
	public double getMaxFlow() {
		return maxFlow;
	}
	
	public void setMaxFlow(double maxFlow) {
		this.maxFlow = maxFlow;
	}
	
	// True for every cap setting other than OFF, ANY included. The comparison uses
	// CapPresent.equals, which checks the id as well as the string, and a null cap throws
	// NullPointerException.
	@JsonIgnore
	public boolean isCapRequired() {
		return !getCapPresent().equals(CapPresent.OFF);
	}
	
	@Override
	public int getId() {
		return id;
	}
	
	@Override
	public void setId(int id) {
		this.id = id;
	}
	
	// Puts the nine persisted fields in a fixed order at the front of an array as long as the
	// input. A name with no matching field, and every slot past the ninth, stays null.
	@Override
	public Field[] sortFields(Field[] fields) {
		Field[] out = new Field[fields.length];
		String[] props = {"id", "maxFlow", "model", "flowInflectionCoefficient", "flowLowCoefficients", "flowHighCoefficients", "backflowCoefficients", "dimensions", "neckDimensions"};
		for (int i = 0; i < props.length; i++) {
			for (Field f : fields) {
				if (f.getName().equals(props[i])) {
					out[i] = f;
				}
			}
		}
		return out;
	}
	
	// This and the following accessors up to setCapPresent read and write the linked Model, so
	// after setModel they act on the new Model.
	public String getName() {
		return model.getName();
	}
	
	public void setName(String name) {
		this.model.setName(name);
	}
	
	public String getImageName() {
		return model.getImageName();
	}
	
	public void setImageName(String imageName) {
		this.model.setImageName(imageName);
	}
	
	public Type getType() {
		return model.getType();
	}
	
	public Diffuser setType(Type type) {
		this.model.setType(type);
		return this;
	}
	
	public CapPresent getCapPresent() {
		return model.getCapPresent();
	}
	
	public void setCapPresent(CapPresent capPresent) {
		this.model.setCapPresent(capPresent);
	}
	
	public Double getFlowInflectionCoefficient() {
		return flowInflectionCoefficient;
	}
	
	public void setFlowInflectionCoefficient(Double flowInflectionCoefficient) {
		this.flowInflectionCoefficient = flowInflectionCoefficient;
	}
	
	@JsonIgnore
	protected ForeignCollection<? extends FlowCoefficient> getFlowLowCoefficients() {
		return flowLowCoefficients;
	}
	
	@JsonProperty("flowLowCoefficients")
	public double[] getFlowLowCoefficientsAsDoubles() {
		return getCoefficientsAsDoubles(flowLowCoefficients, tempFlowLowCoefficients);
	}
	
	// Only stages the values. On a loaded diffuser the double array getter keeps returning the
	// stored rows until updateForeignCollections runs. The overloads convert, so {1.5, 2.0}
	// becomes the list [1.5, 2.0], and Arrays.asList keeps a Double array as the list's backing
	// store.
	public void setFlowLowCoefficients(List<Double> tempFlowLowCoefficients) {
		this.tempFlowLowCoefficients = tempFlowLowCoefficients;
	}
	public void setFlowLowCoefficients(Double[] coefficients) {
		setFlowLowCoefficients(Arrays.asList(coefficients));
	}
	
	// Jackson uses this overload for flowLowCoefficients. A null array throws
	// NullPointerException, because ArrayUtils.toObject passes the null on to Arrays.asList.
	@JsonSetter("flowLowCoefficients")
	public void setFlowLowCoefficients(double[] coefficients) {
		setFlowLowCoefficients(ArrayUtils.toObject(coefficients));
	}
	
	@JsonIgnore
	protected ForeignCollection<? extends FlowCoefficient> getFlowHighCoefficients() {
		return flowHighCoefficients;
	}
	
	@JsonProperty("flowHighCoefficients")
	public double[] getFlowHighCoefficientsAsDoubles() {
		return getCoefficientsAsDoubles(flowHighCoefficients, tempFlowHighCoefficients);
	}
	
	public void setFlowHighCoefficients(List<Double> tempFlowHighCoefficients) {
		this.tempFlowHighCoefficients = tempFlowHighCoefficients;
	}
	
	// For flowHighCoefficients Jackson is pointed at the Double array overload, while the low and
	// backflow lists use the double array one.
	@JsonSetter("flowHighCoefficients")
	public void setFlowHighCoefficients(Double[] coefficients) {
		setFlowHighCoefficients(Arrays.asList(coefficients));
	}
	
	public void setFlowHighCoefficients(double[] coefficients) {
		setFlowHighCoefficients(ArrayUtils.toObject(coefficients));
	}
	
	@JsonIgnore
	protected ForeignCollection<? extends FlowCoefficient> getBackflowCoefficients() {
		return backflowCoefficients;
	}
	
	public void setBackflowCoefficients(List<Double> tempBackflowCoefficients) {
		this.tempBackflowCoefficients = tempBackflowCoefficients;
	}
	
	public void setBackflowCoefficients(Double[] coefficients) {
		setBackflowCoefficients(Arrays.asList(coefficients));
	}
	
	@JsonSetter("backflowCoefficients")
	public void setBackflowCoefficients(double[] coefficients) {
		setBackflowCoefficients(ArrayUtils.toObject(coefficients));
	}
	
	@JsonProperty("backflowCoefficients")
	public double[] getBackflowCoefficientsAsDoubles() {
		return getCoefficientsAsDoubles(backflowCoefficients, tempBackflowCoefficients);
	}
	
	// Prefers the persisted collection; falls back to the pending values when it is not yet loaded.
	private static double[] getCoefficientsAsDoubles(ForeignCollection<? extends FlowCoefficient> coefficients, List<Double> tempCoefficients) {
		// Gives null when both are null. With the collection present, its size fixes the length
		// and its iterator order fills the array, so rows 0.2 then 0.4 give {0.2, 0.4}. A null
		// element in a staged list makes toPrimitive throw NullPointerException.
		if (coefficients == null && tempCoefficients == null) {
			return null;
		} else if (coefficients == null) {
			return ArrayUtils.toPrimitive(tempCoefficients.toArray(new Double[tempCoefficients.size()]));
		} else {
			double[] out     = new double[coefficients.size()];
			Iterator<? extends FlowCoefficient> iterator = coefficients.iterator();
			for (int index = 0; index < out.length; index++) {
				out[index] = iterator.next().getCoefficient();
			}
			return out;
		}
	}
	
	public Dimensions getDimensions() {
		return dimensions;
	}
	
	public void setDimensions(Dimensions dimensions) {
		this.dimensions = dimensions;
	}
	
	public NeckDimensions getNeckDimensions() {
		return neckDimensions;
	}
	
	public void setNeckDimensions(NeckDimensions neckDimensions) {
		this.neckDimensions = neckDimensions;
	}
	
	// Needs all three collections to be non-null, which means the diffuser has been created or
	// loaded through the ORM. Otherwise this throws NullPointerException. New values replace the
	// stored rows, and each temp list is cleared after copying, so a second call adds no
	// duplicate rows.
	public void updateForeignCollections() {
		// Processes backflow, then high, then low. On ORMLite collections clear deletes the
		// existing child rows and add creates one row per value, so a staged [0.2, 0.4] becomes
		// two BackflowCoefficient rows.
		if (tempBackflowCoefficients != null) {
			backflowCoefficients.clear();
			for (Double d : tempBackflowCoefficients) {
				backflowCoefficients.add(new BackflowCoefficient(d));
			}
			tempBackflowCoefficients = null;
		}
		if (tempFlowHighCoefficients != null) {
			flowHighCoefficients.clear();
			for (Double d : tempFlowHighCoefficients) {
				flowHighCoefficients.add(new FlowHighCoefficient(d));
			}
			tempFlowHighCoefficients = null;
		}
		if (tempFlowLowCoefficients != null) {
			flowLowCoefficients.clear();
			for (Double d : tempFlowLowCoefficients) {
				flowLowCoefficients.add(new FlowLowCoefficient(d));
			}
			tempFlowLowCoefficients = null;
		}
	}
	
	public Model getModel() {
		return model;
	}
	
	public void setModel(Model model) {
		this.model = model;
	}
	
	// Shows the model's name, so a diffuser without a name returns null here.
	@Override
	public String toString() {
		return getName();
	}
	
	// instanceof lets subclasses compare equal. Only id and maxFlow count, so two unsaved
	// diffusers, both with id 0 and maxFlow 120.0, are equal whatever their names.
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Diffuser)) return false;
		
		Diffuser diffuser = (Diffuser) o;
		
		if (getId() != diffuser.getId()) return false;
		return Double.compare(diffuser.getMaxFlow(), getMaxFlow()) == 0;
		
	}
	
	@Override
	public int hashCode() {
		int    result;
		long   temp;
		result = getId();
		temp   = Double.doubleToLongBits(getMaxFlow());
		// Folds the 64 bits of maxFlow into an int. For id 3 and maxFlow 0.0 the folded bits are
		// zero, so the hash is 31 * 3 = 93.
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		// Only the two fields that equals compares, so equal diffusers hash alike.
		return result;
	}
	
	// Separate subclasses of the shared Dimensions type give neck and body sizes their own ORMLite
	// tables. These are named by default after the lowercased class name, which is what the
	// neckdimensions and dimensions constraints reference.
	public static class NeckDimensions extends com.alrevel.management.types.Dimensions {
		public NeckDimensions() {}
		
		public NeckDimensions(Double width, Double length, Units units, Shape shape) {
			super(width, length, units, shape);
		}
		
		public NeckDimensions(Double width, Double length, String units, Shape shape) {
			this(width, length, Units.valueOf(units), shape);
		}
	}
	
	public static class Dimensions extends com.alrevel.management.types.Dimensions {
		public Dimensions() {}
		
		public Dimensions(Double first, Double second, Units units, Shape shape) {
			super(first, second, units, shape);
		}
		
		public Dimensions(Double first, Double second, String units, Shape shape) {
			this(first, second, Units.valueOf(units), shape);
		}
	}
	
	// Each coefficient kind has its own subclass, so each ForeignCollection maps to its own table.
	// The no-argument constructors serve the ORM, and the package-private value constructors let
	// updateForeignCollections build rows.
	public static class BackflowCoefficient extends FlowCoefficient {
		BackflowCoefficient() {
			super();
		}
		
		BackflowCoefficient(double coefficient) {
			super(coefficient);
		}
	}
	
	public static class FlowHighCoefficient extends FlowCoefficient {
		FlowHighCoefficient() {
			super();
		}
		
		FlowHighCoefficient(double coefficient) {
			super(coefficient);
		}
	}
	
	public static class FlowLowCoefficient extends FlowCoefficient {
		FlowLowCoefficient() {
			super();
		}
		
		FlowLowCoefficient(double coefficient) {
			super(coefficient);
		}
	}
}
