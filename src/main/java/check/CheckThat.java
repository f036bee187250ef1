/*
 * Checks the shape of classes, interfaces and enums that it loads by name through reflection, and
 * reports mismatches as JUnit assertion failures in English or Hungarian. A static factory such as
 * theClass, theEnum or theCheckedException resolves the type and runs the checks common to all
 * types. It then stores the new instance in the static field it, which the static with... helpers,
 * madeWithUsualModifiers and the RequiresField condition read later, so a factory call must come
 * first. A has... call then selects a constructor, method or field and records its kind, type,
 * modifiers and throws clause in instance fields, and the following that... calls test that
 * recorded member. Failures go through a Msg constant, which formats the localized text, marks
 * isAllPreviousTestsOK false for the JUnit conditions named by the string constants, and throws an
 * error whose stack trace shortenFailMsg trims.
 */
package check;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.extension.ConditionEvaluationResult;
import org.junit.jupiter.api.extension.ExecutionCondition;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.function.Executable;
import org.opentest4j.AssertionFailedError;
import org.opentest4j.MultipleFailuresError;
import org.opentest4j.ValueWrapper;

/**
 * Battery of {@code assert*} methods like {@link Assertions}, but ones that can be chained after each other.
 * <br>
 * It handles two kinds of conditions: standard aspects of the inspected member, like its modifiability,
 * staticness and visibility, and semantic conditions that apply only to certain kinds of members,
 * like the presence of a getter, an equality check or natural ordering.
 */
public class CheckThat {
	/**
	 * JUnit's annotation-based method orderer, for test classes that order their tests with an
	 * order annotation.
	 */
	public static final Class<MethodOrderer.OrderAnnotation> classContentOrder = MethodOrderer.OrderAnnotation.class;

	// Method references in the form class#method, for use in JUnit conditions.
	public static final String notApplicable = "check.CheckThat#theTypeDoesNotExist";
	/**
	 * Both this and structuralTestsFailed name anyPreviousTestsFailed, which turns true after the
	 * first failure reported through Msg anywhere in the run.
	 */
	public static final String functionalTest = "check.CheckThat#anyPreviousTestsFailed";
	public static final String structuralTestsFailed = "check.CheckThat#anyPreviousTestsFailed";
	public static final String onlyRunsWhenAllStructuralTestsSucceed = "Won't run functional tests if any structural tests failed";

	// Further constants
	private static Map<String, String> opts = initOpts();
	public static final boolean IS_SIMPLIFYING_STACK_TRACE = true;

	// Language management block
	public static final Locale usedLocale = Locale.getDefault();
	/**
	 * Derived only from the JVM default locale; usedLang below may differ from it.
	 */
	public static final CheckThat.Lang defaultUsedLang = usedLocale.getLanguage().equals("hu") ? CheckThat.Lang.HU
		: CheckThat.Lang.EN;
	/**
	 * Precedence: a "lang" entry in the checks options, then the "lang" system property, then the
	 * default locale. Only the value "hu", in any letter case, selects Hungarian; anything else
	 * gives English. Lang.setLang can change it later.
	 */
	public static CheckThat.Lang usedLang = opts.getOrDefault("lang", "").toLowerCase().equals("hu") ? CheckThat.Lang.HU
		: Optional.ofNullable(System.getProperty("lang")).orElse("").toLowerCase().equals("hu") ? CheckThat.Lang.HU
		: usedLocale.getLanguage().equals("hu") ? CheckThat.Lang.HU
		: CheckThat.Lang.EN;

	/**
	 * The instance created by the latest factory call. Static helpers such as withParams,
	 * withArgsAsInParent, madeWithUsualModifiers, getStandardConditions and RequiresField.Ex read
	 * the inspected type from here, so one of those factories must run before them.
	 */
	public static CheckThat it;
	/**
	 * One "name: type" entry for each instance field checked by hasField since the last CheckThat
	 * was constructed; withArgsSimilarToFields turns them into constructor parameter types in this
	 * order.
	 */
	public static List<String> fieldSignatures;
	/**
	 * Cleared by Msg.testFailed on every reported failure and not set back to true in this class,
	 * so one failure affects everything guarded by anyPreviousTestsFailed for the rest of the run.
	 */
	public static boolean isAllPreviousTestsOK = true;
	/**
	 * Shared by all instances. Once optionally() is called, every later check of the inspected type
	 * returns at once; the next inspected type sets it back to false.
	 */
	public static boolean isOptional = false;

	/**
	 * The name as passed to the factory, used in messages; name below holds the currently selected
	 * member's name instead.
	 */
	private String className;
	private Class<?> clazz;
	private Class<?> parentClass;
	private ClassType classType;
	/**
	 * Filled by withTypeParameters and consulted first by the static getType.
	 */
	private Set<String> typeParameterNames = new HashSet<>();
	/**
	 * Set only by hasMethod; thatIsInheritedFrom and canThrowException read it, so they need an
	 * earlier hasMethod call.
	 */
	private java.lang.reflect.Method method;
	/**
	 * Kind of member chosen by the last has... call; it decides which label, which message and
	 * which checks apply in thatIs, thatHas and getRequiredMethodInfo.
	 */
	private InspectedMemberType inspectedContentType = InspectedMemberType.TYPE;
	/**
	 * These four modifier facts describe the selected member and are overwritten by the
	 * constructor, hasMethod and hasField; hasConstructor updates only visibility and
	 * abstractness.
	 */
	private Condition inspectedMemberVisibility;
	private boolean isInspectedMemberStatic;
	private boolean isInspectedMemberModifiable;
	private boolean isInspectedMemberAbstract;
	private String name;
	/**
	 * Human-readable label of the selected member, in language-dependent word order, used in most
	 * failure messages.
	 */
	private String signature;
	/**
	 * Class whose declared methods are searched for getters, setters and similar members, and
	 * whose package resolves simple type names.
	 */
	private Class<?> containingType;
	/**
	 * The field's type after hasField and the return type after hasMethod; thatReturns,
	 * thatReturnsNothing and getter or setter lookups compare against it.
	 */
	private Class<?> type;
	/**
	 * Declared throws clause of the selected method or constructor, read by thatThrows.
	 */
	private Class<? extends Exception>[] exceptionTypes;
	private Optional<TestInfo> info = Optional.empty();

	/**
	 * Last-resort lookup in the static getType, since Class.forName does not load primitive names
	 * such as "int".
	 */
	static Map<String, Class<?>> primitivesAndVoid = Map.of("void", Void.TYPE, "boolean", Boolean.TYPE, "byte", Byte.TYPE, "short", Short.TYPE, "char", Character.TYPE, "int", Integer.TYPE, "long", Long.TYPE, "float", Float.TYPE, "double", Double.TYPE);
	/**
	 * True only when the system property "errors" equals "verbose" in any letter case; failures
	 * then keep their full traces and causes.
	 */
	public static boolean verboseStackTrace = Optional.ofNullable(System.getProperty("errors")).orElse("").toLowerCase().equals("verbose");

	/**
	 * Captured when the class initialises, before any constructor replaces the default handler, so
	 * verbose mode can put the JVM's own handler back.
	 */
	public static final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	/**
	 * Reports an uncaught exception as the JVM's own handler does, with its trace trimmed.
	 */
	public static final Thread.UncaughtExceptionHandler simpleHandler = (thread, e) -> {
		simplifyStackTrace(e);
		System.err.print("Exception in thread \"" + thread.getName() + "\" ");
		e.printStackTrace(System.err);
	};

	/**
	 * Used as a JUnit condition: true if no type under test has been set up.
	 */
	public static boolean theTypeDoesNotExist() {
		if (it == null)
			return true;
		return false;
	}

	public static boolean anyPreviousTestsFailed() {
		return !isAllPreviousTestsOK;
	}

	/**
	 * Parses the "checks" system property: entries are split on "_and_", each entry on "-" into
	 * key and value, and a bare key maps to "on". For example "lang-hu_and_quick" gives {lang=hu,
	 * quick=on}, and a missing property gives an empty map. A repeated key makes Collectors.toMap
	 * throw, which fails class initialisation.
	 */
	private static Map<String, String> initOpts() {
		String valueSep = "_and_";
		String optSep = "-";
		// Empty entries from a missing property or doubled separators are filtered out; for
		// "a-b-c" only "b" is kept as the value.
		return Arrays.stream(Optional.ofNullable(System.getProperty("checks")).orElse("").split(valueSep)).filter((x) -> !x.isEmpty()).map((decl) -> decl.split(optSep)).collect(Collectors.toMap((optKv) -> optKv[0], (optKv) -> optKv.length == 1 ? "on" : optKv[1]));
	}

	/**
	 * Runs the structural checks shared by every type: resolves the class, checks its kind and,
	 * for enums, the spelling of constants, then lets the additionalInfo consumers add their own
	 * checks before the type's modifiers are recorded. It does not set it; each factory assigns
	 * the result itself.
	 */
	@SafeVarargs
	public CheckThat(String className, ClassType classType, Consumer<CheckThat>... additionalInfo) {
		// Per-type state is reset here, so field signatures and the optional flag do not carry
		// over from a previously inspected type.
		CheckThat.fieldSignatures = new ArrayList<>();
		CheckThat.isOptional = false;
		// Installed on every construction, so uncaught exceptions in any thread get the trimmed
		// trace unless verbose.
		Thread.setDefaultUncaughtExceptionHandler(verboseStackTrace ? defaultHandler : simpleHandler);

		this.clazz = getClassByName(className, classType);

		String typeName = classType.getName(CheckThat.GrammarArticle.NO_ARTICLE);
		this.name = this.clazz.getSimpleName();
		// Example: class Person gives "class Person" in English and "Person osztály" in Hungarian.
		this.signature = usedLang == Lang.HU ? this.name + " " + typeName : typeName + " " + this.name;

		// level 1 asserts
		containingType = clazz;
		// The predicate of the expected ClassType decides the kind; A_CLASS rejects interfaces,
		// enums and any nested, local or anonymous class.
		CheckThat.Msg.IS_RIGHT_CLASS_KIND.failOn(!classType.isProperType().test(clazz), className, classType.getName(CheckThat.GrammarArticle.INDEFINITE));

		if (classType == ClassType.AN_ENUM) {
			// Each constant name must start with a capital letter and hold only capitals, digits
			// and underscores: RED_2 passes, Red or _RED fail.
			Arrays.stream((Enum[]) this.clazz.getEnumConstants()).map(Enum::name).forEach((constName) -> CheckThat.Msg.ENUM_CONSTANT_IS_ALLCAPS.failOn(!constName.matches("[A-Z][A-Z0-9_]*"), className, constName));
		}

		// Assigned before the consumers run because they read that.className for their messages.
		this.className = className;
		this.classType = classType;
		Arrays.stream(additionalInfo).forEach((x) -> x.accept(this));

		int modifiers = this.clazz.getModifiers();
		this.inspectedMemberVisibility = Condition.getVisibility(modifiers);
		this.isInspectedMemberModifiable = !Modifier.isFinal(modifiers);
		this.isInspectedMemberAbstract = Modifier.isAbstract(modifiers);
		this.isInspectedMemberStatic = Modifier.isStatic(modifiers);
	}

	/**
	 * A missing class is reported as CLASS_NOT_EXISTS in the current language, naming the expected
	 * kind. With no package given, only a fully qualified name, a type in one of getType's
	 * fallback packages or a primitive name resolves.
	 */
	private static Class<?> getClassByName(String className, ClassType classType) {
		return CheckThat.Msg.CLASS_NOT_EXISTS.getOrFail(() -> getType(className, Optional.empty(), Set.of()), className, classType.getName(GrammarArticle.NO_ARTICLE));
	}

	/**
	 * Resolves one parent class for theClass; returning an array lets several with... results be
	 * passed as varargs groups.
	 */
	public static CheckThat.ParentInfo[] withParent(String className) {
		Class<?> clazz = getClassByName(className, ClassType.A_CLASS);
		return new ParentInfo[]{new CheckThat.ParentInfo(clazz)};
	}

	/**
	 * Each name only has to resolve to an existing type here; theClass later tests
	 * Class.isInterface to decide how to check it.
	 */
	public static CheckThat.ParentInfo[] withInterfaces(String... classNames) {
		return Arrays.stream(classNames).map((className) -> getClassByName(className, ClassType.AN_INTERFACE)).map(CheckThat.ParentInfo::new).toArray(CheckThat.ParentInfo[]::new);
	}

	public static CheckThat.ParentInfo[] withInterface(String className) {
		return withInterfaces(className);
	}

	public static CheckThat theClassWithParent(String className, String parentClassName) throws ClassNotFoundException {
		return theClassWithParent(className, getClassByName(parentClassName, ClassType.A_CLASS));
	}

	public static CheckThat theClassWithParent(String className, Class<?> parentType) {
		return theClassWithParent(className, new CheckThat.ParentInfo(parentType));
	}

	/**
	 * The parent is recorded and must be the direct superclass, so an indirect ancestor fails. An
	 * assertion failure from eqOrFail is an Error and passes through the catch, which maps only
	 * exceptions to MISSING_CLASS.
	 */
	public static CheckThat theClassWithParent(String className, CheckThat.ParentInfo parentType) {
		Class<?> parent = parentType.parent();
		String parentSimpleName = parent.getSimpleName();
		Consumer<CheckThat> parentTest = (that) -> {
			try {
				that.parentClass = parent;
				CheckThat.Msg.IS_NOT_PARENT_OF.eqOrFail(that.parentClass, that.clazz.getSuperclass(), parentSimpleName, that.className);
			} catch (Exception e) {
				CheckThat.Msg.MISSING_CLASS.fail(parentSimpleName);
			}

		};
		it = new CheckThat(className, ClassType.A_CLASS, new Consumer[]{parentTest});
		return it;
	}

	public static CheckThat theCheckedException(String className) {
		// Requires the direct superclass to be exactly Exception; extending another checked
		// exception fails.
		Consumer<CheckThat> parentTest = (that) -> CheckThat.Msg.EXCEPTION_IS_UNCHECKED.eqOrFail(Exception.class, that.clazz.getSuperclass(), that.className);
		it = new CheckThat(className, ClassType.A_CLASS, new Consumer[]{parentTest});
		return it;
	}

	public static CheckThat theUncheckedException(String className) {
		// Requires the direct superclass to be exactly RuntimeException; extending another
		// unchecked exception fails.
		Consumer<CheckThat> parentTest = (that) -> CheckThat.Msg.EXCEPTION_IS_NOT_UNCHECKED.eqOrFail(RuntimeException.class, that.clazz.getSuperclass(), that.className);
		it = new CheckThat(className, ClassType.A_CLASS, new Consumer[]{parentTest});
		return it;
	}

	/**
	 * Checks an ordinary class: its direct superclass may be neither Exception nor
	 * RuntimeException, and each listed parent must be a directly implemented interface or the
	 * direct superclass. Interfaces inherited through a superclass do not count, since
	 * getInterfaces lists only direct ones.
	 */
	public static CheckThat theClass(String className, CheckThat.ParentInfo[]... parentGroups) {
		Consumer<CheckThat> notCheckedEx = (that) -> CheckThat.Msg.CLASS_IS_NOT_EXCEPTION.notEqOrFail(Exception.class, that.clazz.getSuperclass(), that.className);
		Consumer<CheckThat> notUnchecked = (that) -> CheckThat.Msg.CLASS_IS_NOT_EXCEPTION.notEqOrFail(RuntimeException.class, that.clazz.getSuperclass(), that.className);
		Consumer<CheckThat> test = (that) -> {
			for (CheckThat.ParentInfo[] parents : parentGroups) {
				for (CheckThat.ParentInfo parent : parents) {
					Class<?> c = parent.parent();
					if (c.isInterface()) {
						CheckThat.Msg.CLASS_WRONG_PARENT.failOn(!Arrays.asList(that.clazz.getInterfaces()).contains(c), that.className, c.getName());
					} else {
						CheckThat.Msg.CLASS_WRONG_PARENT.eqOrFail(c, that.clazz.getSuperclass(), that.className, c.getName());
					}
				}
			}

		};
		it = new CheckThat(className, ClassType.A_CLASS, new Consumer[]{notCheckedEx, notUnchecked, test});
		it.inspectedContentType = InspectedMemberType.TYPE;
		return it;
	}

	public static CheckThat theInterface(String interfaceName) {
		it = new CheckThat(interfaceName, ClassType.AN_INTERFACE);
		return it;
	}

	public static CheckThat theEnum(String enumName) {
		it = new CheckThat(enumName, ClassType.AN_ENUM);
		return it;
	}

	/**
	 * Joins simple names with commas and no spaces: (int, String) gives "int,String", and no types
	 * give an empty text.
	 */
	private static String simpleParamText(Class<?>... paramTypes) {
		return Arrays.stream(paramTypes).map(Class::getSimpleName).collect(Collectors.joining(","));
	}

	/**
	 * Example: setAge with an int parameter on Person gives "method Person.setAge(int)" in English
	 * and "Person.setAge(int) metódus" in Hungarian. It reads the current inspectedContentType, so
	 * callers set the kind first.
	 */
	private String methodSignature(String name, Class<?>... params) {
		boolean isHu = usedLang == Lang.HU;
		String format = isHu ? "%2$s.%3$s(%4$s) %1$s" : "%s %s.%s(%s)";
		return format.formatted(this.inspectedContentType.getName(), this.clazz.getSimpleName(), name, simpleParamText(params));
	}

	/**
	 * Returns it rather than this; the factories store each new instance in it, so in a chain both
	 * refer to the same object.
	 */
	public CheckThat optionally() {
		isOptional = true;
		return it;
	}

	public CheckThat hasNoArgConstructor() {
		return this.hasConstructor(withNoParams());
	}

	/**
	 * Looks up a constructor declared by the class itself with exactly these parameter types, then
	 * records its visibility, abstractness and throws clause for later thatIs and thatThrows
	 * calls. Staticness and modifiability stay as they were, and thatIs reports both as invalid
	 * for a constructor.
	 */
	@SuppressWarnings("unchecked")
	public CheckThat hasConstructor(CheckThat.ParamTypes params) {
		if (isOptional) return it;
		it.inspectedContentType = InspectedMemberType.CONSTRUCTOR;
		Class<?>[] params_ = params.params();
		try {
			java.lang.reflect.Constructor<?> ctor = this.clazz.getDeclaredConstructor(params_);
			CheckThat.Msg.HAS_CONSTRUCTOR_WITH_PARAMS.failOn(ctor == null, this.className, simpleParamText(params_));
			this.inspectedMemberVisibility = Condition.getVisibility(ctor.getModifiers());
			this.isInspectedMemberAbstract = Modifier.isAbstract(ctor.getModifiers());
			this.exceptionTypes = (Class<? extends Exception>[]) ctor.getExceptionTypes();
		} catch (NoSuchMethodException e) {
			CheckThat.Msg.HAS_CONSTRUCTOR_WITH_PARAMS.fail(this.className, simpleParamText(params_));
		}

		return this;
	}

	/**
	 * Works on the inspected type and does not change the selected member or its kind.
	 */
	public CheckThat implementsMethod(String methodName) {
		if (isOptional) return it;
		Predicate<java.lang.reflect.Method> hasMethodName = (f) -> f.getName().equals(methodName);
		// Stream.ofNullable skips the superclass when it is null, as it is for an interface, so
		// only the interfaces are searched then.
		List<java.lang.reflect.Method> methods = Stream.concat(Stream.ofNullable(it.clazz.getSuperclass()), Arrays.stream(it.clazz.getInterfaces())).flatMap((parent) -> Arrays.stream(parent.getDeclaredMethods())).filter(hasMethodName).toList();
		// Exactly one method of that name must be declared by the parents, that is the direct
		// superclass and the directly implemented interfaces; overloads fail here. The class
		// itself must then declare it with the same parameters.
		CheckThat.Msg.MISSING_INHERITED_METHOD_IN_PARENT.failOn(methods.size() != 1, methodName, className);
		java.lang.reflect.Method inheritedMethod = methods.get(0);
		// getDeclaredMethod needs the exact parameter types of the parent's method, so a
		// same-named method with other parameter types is not found and fails here.
		java.lang.reflect.Method implementedMethod = CheckThat.Msg.DOES_NOT_IMPLEMENT_INHERITED_METHOD.getOrFail(() -> it.clazz.getDeclaredMethod(inheritedMethod.getName(), inheritedMethod.getParameterTypes()), methodName, className);
		CheckThat.Msg.DOES_NOT_IMPLEMENT_INHERITED_METHOD.failOn(implementedMethod == null, methodName, className);
		return it;
	}

	public static CheckThat.ParamTypes withNoParams() {
		return new ParamTypes();
	}

	public static CheckThat.ParamTypes withNoArgs() {
		return new ParamTypes();
	}

	/**
	 * Example: after hasField("name: String") and hasField("age: int"),
	 * withArgsSimilarToFields("age") gives (int). Entries keep hasField order whatever the order
	 * of fieldNames, and names never checked by hasField are dropped.
	 */
	public static CheckThat.ParamTypes withArgsSimilarToFields(String... fieldNames) {
		Set<String> fieldNameSet = Arrays.stream(fieldNames).collect(Collectors.toSet());
		// Each "name: type" entry goes through getType, which keeps only the part after the colon.
		return withParams((String[]) fieldSignatures.stream().filter((f) -> fieldNameSet.contains(f.split(":")[0])).toArray((size) -> new String[size]));
	}

	public static CheckThat.ParamTypes withArgsSimilarToFields() {
		return withParams((String[]) fieldSignatures.stream().toArray((size) -> new String[size]));
	}

	public static String[] withCases(String... params) {
		return params;
	}

	public static CheckThat.ParamTypes withArgs(String... paramNames) {
		return withParams(paramNames);
	}

	public static CheckThat.ParamTypes withArgs(Class<?>... params) {
		return withParams(params);
	}

	/**
	 * Each name is resolved by getType on it, so forms such as "array of int" or a simple name in
	 * the inspected type's package work; a factory must have run first.
	 */
	public static CheckThat.ParamTypes withParams(String... paramNames) {
		return new ParamTypes(Arrays.stream(paramNames).map(it::getType).toArray((size) -> new Class[size]));
	}

	/**
	 * Requires exactly one public constructor in the direct superclass, since getConstructors
	 * lists only public ones, and copies its parameter types.
	 */
	public static CheckThat.ParamTypes withArgsAsInParent() {
		java.lang.reflect.Constructor<?>[] parentCtors = it.clazz.getSuperclass().getConstructors();
		CheckThat.Msg.PARENT_WRONG_CONSTRUCTORS.eqOrFail(1, parentCtors.length, it.clazz.getSimpleName());
		return new ParamTypes(parentCtors[0].getParameterTypes());
	}

	public static CheckThat.ParamTypes withParams(Class<?>... params) {
		return new ParamTypes(params);
	}

	public CheckThat hasMethodWithNoParams(String name) {
		return this.hasMethod(name, new ParamTypes());
	}

	/**
	 * Selects a method declared by the class itself with exactly these parameter types; inherited
	 * methods are not found. Its return type, modifiers and throws clause are recorded for later
	 * that... calls.
	 */
	@SuppressWarnings("unchecked")
	public CheckThat hasMethod(String name, CheckThat.ParamTypes params) {
		if (isOptional) return it;
		Class<?>[] params_ = params.params;
		this.name = name;
		this.inspectedContentType = InspectedMemberType.METHOD;
		// The signature is built before the lookup so the failure message can show what was
		// expected.
		this.signature = methodSignature(name, params_);
		this.containingType = this.clazz;
		this.method = CheckThat.Msg.METHOD_NOT_FOUND_IN_CLASS.getOrFail(() -> this.clazz.getDeclaredMethod(name, params_), this.clazz.getSimpleName(), this.classType.getName(CheckThat.GrammarArticle.NO_ARTICLE), this.signature);
		this.type = this.method.getReturnType();
		int modifiers = this.method.getModifiers();
		this.isInspectedMemberStatic = Modifier.isStatic(modifiers);
		this.inspectedMemberVisibility = Condition.getVisibility(modifiers);
		this.isInspectedMemberModifiable = !Modifier.isFinal(modifiers);
		this.isInspectedMemberAbstract = Modifier.isAbstract(modifiers);
		checkInheritedMethod(this.method, params_);
		this.exceptionTypes = (Class<? extends Exception>[]) this.method.getExceptionTypes();
		return this;
	}

	// Currently performs no check.
	private void checkInheritedMethod(java.lang.reflect.Method method, Class<?>... params_) {
	}

	/**
	 * fieldName is either "name: Type" or a bare name whose type is the first type of the first
	 * ParamTypes argument. Example: hasField("age: int") and hasField("age",
	 * withParams(int.class)) check the same thing.
	 */
	public CheckThat hasField(String fieldName, CheckThat.ParamTypes... type) {
		if (isOptional) return it;
		this.checkTarget();
		String fieldId;
		Class fieldType;
		if (!fieldName.contains(":")) {
			fieldId = fieldName;
			// A bare name needs at least one ParamTypes holding at least one type.
			fieldType = type[0].params[0];
		} else {
			CheckThat.TypeWithName typeName = CheckThat.TypeWithName.parse(fieldName);
			fieldId = typeName.name().get();
			fieldType = this.getType(typeName.typeName());
		}

		this.name = fieldId;
		this.inspectedContentType = InspectedMemberType.FIELD;
		// The kind is set to FIELD before getFldSig, which puts the kind word into the label.
		this.signature = this.getFldSig(fieldId);

		try {
			Field fld = this.clazz.getDeclaredField(fieldId);
			// Exact type match: a field declared with a subtype or supertype of the expected type
			// fails.
			CheckThat.Msg.FIELD_HAS_TYPE.eqOrFail(fieldType, fld.getType(), signature, fieldType.getSimpleName());
			this.containingType = this.clazz;
			this.type = fld.getType();
			this.isInspectedMemberStatic = Modifier.isStatic(fld.getModifiers());
			this.inspectedMemberVisibility = Condition.getVisibility(fld.getModifiers());
			this.isInspectedMemberModifiable = !Modifier.isFinal(fld.getModifiers());
			this.isInspectedMemberAbstract = Modifier.isAbstract(fld.getModifiers());
			// Static fields are checked like the rest but left out of fieldSignatures, so they
			// never become constructor parameters.
			if (!this.isInspectedMemberStatic) {
				// Example: a String field "name" is stored as "name: String" and an int field
				// "age" as "age: int".
				fieldSignatures.add("%s: %s".formatted(fieldId, simplifyTypeName(this.type.getName())));
			}
		} catch (NoSuchFieldException e) {
			CheckThat.Msg.MISSING_UNIT.fail(this.className, this.classType.getName(CheckThat.GrammarArticle.NO_ARTICLE), signature);
		}

		return this;
	}

	/**
	 * Only a leading "java.lang." is dropped, so "java.util.List" stays in full; getType resolves
	 * both forms.
	 */
	private String simplifyTypeName(String typeName) {
		return typeName.startsWith("java.lang.") ? typeName.replaceFirst("java.lang.", "") : typeName;
	}

	private void checkTarget() {
		StackTraceElement[] steArr = Thread.currentThread().getStackTrace();
	}

	/**
	 * Example for field age of Person: "field Person.age" in English, "Person.age adattag" in
	 * Hungarian.
	 */
	private String getFldSig(String fieldName) {
		return (usedLang == Lang.HU ? "%2$s.%3$s %1$s" : "%s %s.%s").formatted(this.inspectedContentType.getName(), this.clazz.getSimpleName(), fieldName);
	}

	/**
	 * Checks count, then membership, then order, so a missing element is reported as missing
	 * rather than as a wrong order. Constants are compared by toString, which for an enum is its
	 * name unless overridden.
	 */
	public CheckThat hasEnumElements(String... names) {
		if (isOptional) return it;
		Object[] values = this.clazz.getEnumConstants();
		String[] valueNames = Arrays.stream(values).map(Object::toString).toArray((size) -> new String[size]);
		Set<String> valueNameSet = Arrays.stream(values).map(Object::toString).collect(Collectors.toSet());
		CheckThat.Msg.ENUM_HAS_WRONG_ELEMENT_COUNT.eqOrFail(values.length, names.length, this.className, this.classType.getName(CheckThat.GrammarArticle.NO_ARTICLE));
		for (String v : names) {
			CheckThat.Msg.ENUM_HAS_MISSING_ELEM.failOn(!valueNameSet.contains(v), this.className, this.classType.getName(GrammarArticle.NO_ARTICLE), v);
		}

		CheckThat.Msg.ENUM_ELEMS_WRONG_ORDER.failOn(!Arrays.equals(valueNames, names), this.className, this.classType.getName(GrammarArticle.NO_ARTICLE));
		return this;
	}

	/**
	 * Needs an earlier hasMethod; the named class must itself declare a method with the same name
	 * and parameter types.
	 */
	public CheckThat thatIsInheritedFrom(String superClassName) {
		Class<?>[] params = this.method.getParameterTypes();
		String name = this.method.getName();
		Class<?> superClass = this.getType(superClassName);
		CheckThat.Msg.NEEDS_TO_BE_INHERITED_FROM.getOrFail(() -> superClass.getDeclaredMethod(name, params), this.signature, superClassName);
		return this;
	}

	/**
	 * Gives the usual expectations per member kind: a type is implemented unless an interface,
	 * instance-level, modifiable unless an enum, and public; a constructor is public; a method is
	 * implemented unless abstract or in an interface, instance-level, non-final and public; a
	 * field is implemented, instance-level, non-final and private. When kindName or modifiers is
	 * empty, the type in it decides.
	 */
	public static Condition[] getStandardConditions(InspectedMemberType kind, Optional<String> kindName, Optional<Set<javax.lang.model.element.Modifier>> modifiers) {
		Condition[] returnable;
		switch (kind) {
			case TYPE -> {
				// Example: kindName "INTERFACE" gives NOT_IMPLEMENTED, "CLASS" gives
				// FULLY_IMPLEMENTED, and an empty kindName falls back to it.clazz.isInterface().
				Condition implementedness = kindName.map((x) -> x.equals("INTERFACE")).orElseGet(() -> it.clazz.isInterface()) ? Condition.NOT_IMPLEMENTED : Condition.FULLY_IMPLEMENTED;
				Condition modifiability = kindName.map((x) -> x.equals("ENUM")).orElseGet(() -> it.clazz.isEnum()) ? Condition.NOT_MODIFIABLE : Condition.MODIFIABLE;
				returnable = new Condition[]{implementedness, Condition.INSTANCE_LEVEL, modifiability, Condition.VISIBLE_TO_ALL};
			}
			case CONSTRUCTOR -> returnable = new Condition[]{Condition.VISIBLE_TO_ALL};
			case METHOD -> {
				Condition implementedness = modifiers.map((x) -> x.contains(javax.lang.model.element.Modifier.ABSTRACT)).orElseGet(() -> it.clazz.isInterface()) ? Condition.NOT_IMPLEMENTED : Condition.FULLY_IMPLEMENTED;
				returnable = new Condition[]{implementedness, Condition.INSTANCE_LEVEL, Condition.MODIFIABLE, Condition.VISIBLE_TO_ALL};
			}
			case FIELD -> {
				returnable = new Condition[]{Condition.FULLY_IMPLEMENTED, Condition.INSTANCE_LEVEL, Condition.MODIFIABLE, Condition.VISIBLE_TO_NONE};
			}
			default -> throw new MatchException(null, null);
		}

		return returnable;
	}

	/**
	 * Reads the kind set by the last has... call, so
	 * hasField(...).thatIs(madeWithUsualModifiers()) applies the field rules, as the argument is
	 * evaluated after hasField returns.
	 */
	public static Condition[] madeWithUsualModifiers() {
		return getStandardConditions(it.inspectedContentType, Optional.empty(), Optional.empty());
	}

	/**
	 * assertAll runs every condition even after one fails and reports them together;
	 * shortenFailMsg then trims the combined error.
	 */
	public CheckThat thatIs(Condition... conditions) {
		if (isOptional) return this;
		shortenFailMsg(() -> Assertions.assertAll(Arrays.stream(conditions).map(this::getTypeCondition).toList()));
		return this;
	}

	/**
	 * Keeps the current kind, so after hasField it checks field conditions such as GETTER or
	 * SETTER, and right after a factory it checks type-level conditions.
	 */
	public CheckThat thatHas(Condition... conditions) {
		if (isOptional) return this;
		shortenFailMsg(() -> Assertions.assertAll(Arrays.stream(conditions).map(this::getRequiredMethodCond).toList()));
		return this;
	}

	/**
	 * Switches back to the type first, so type-level conditions such as EQUALITY_CHECK pass the
	 * kind check even after a member was selected.
	 */
	public CheckThat has(Condition... conditions) {
		if (isOptional) return this;
		inspectedContentType = InspectedMemberType.TYPE;
		shortenFailMsg(() -> Assertions.assertAll(Arrays.stream(conditions).map(this::getRequiredMethodCond).toList()));
		return this;
	}

	/**
	 * Same switch to the type as has, but each condition fails when its required members are
	 * present.
	 */
	public CheckThat hasNo(Condition... conditions) {
		if (isOptional) return this;
		inspectedContentType = InspectedMemberType.TYPE;
		shortenFailMsg(() -> Assertions.assertAll(Arrays.stream(conditions).map(this::getRequiredMethodNotPresentCond).toList()));
		return this;
	}

	public CheckThat thatHasNo(Condition... conditions) {
		if (isOptional) return this;
		shortenFailMsg(() -> Assertions.assertAll(Arrays.stream(conditions).map(this::getRequiredMethodNotPresentCond).toList()));
		return this;
	}

	public CheckThat thatCalls(String... methodNames) {
		return this;
	}

	public static String theParent(String... parentParams) {
		return "";
	}

	public static String theOtherConstructor(String... ctorParams) {
		return "";
	}

	public static String with(String... ctorParams) {
		return "";
	}

	public static String withAdditionalArgs(String... additionalArgTypes) {
		return "";
	}

	public String that(String... methodNames) {
		return "";
	}

	public static String createsEmpty(String... arrayTypes) {
		return "";
	}

	public CheckThat hasNoArgTestMethods(String... methodNames) {
		if (isOptional) return this;
		Arrays.stream(methodNames).forEach((name) -> this.findTestMethod(name));
		return this;
	}

	/**
	 * Any lookup failure, including a missing method, is swallowed so that every wrong case ends
	 * in the same TEST_METHOD_INVALID message. A method that returns a value is rejected whatever
	 * its annotations.
	 */
	private java.lang.reflect.Method findTestMethod(String methodName, Class<?>... paramTypes) {
		try {
			java.lang.reflect.Method m = clazz.getDeclaredMethod(methodName, paramTypes);
			if (m.getReturnType() == Void.TYPE) {
				Test test = m.getDeclaredAnnotation(Test.class);
				// A no-arg test method needs @Test; one with parameters may be any kind of test.
				if (test != null || paramTypes.length > 0) return m;
			}
		} catch (Exception ignored) {
		}
		Msg.TEST_METHOD_INVALID.fail(clazz.getSimpleName(), methodName);
		// Msg.fail always throws, so this line only gives the method an ending without a return
		// value.
		throw new IllegalStateException();
	}

	/**
	 * Type names resolve through getType, so "array of String" gives String[].
	 */
	public CheckThat hasTestMethodWithParams(String methodName, String... paramTypeNames) {
		return isOptional
			? this
			: this.hasTestMethodWithParams(methodName, Arrays.stream(paramTypeNames).map(this::getType).toArray(Class[]::new));
	}

	public CheckThat hasTestMethodWithParams(String methodName, Class<?>... paramTypes) {
		if (isOptional) return this;
		findTestMethod(methodName, paramTypes);
		return this;
	}

	/**
	 * Translates a condition into the members it requires. Class-level conditions need the TYPE
	 * kind and the rest need FIELD; a mismatch fails with the internal MSG_WRONG_CHECK message
	 * before any lookup.
	 */
	private List<CheckThat.ReqCode<?>> getRequiredMethodInfo(Condition code) {
		if (Set.of(Condition.EQUALITY_CHECK, Condition.NATURAL_ORDERING, Condition.DEFAULT_CONSTRUCTOR, Condition.TEXTUAL_REPRESENTATION).contains(code)) {
			this.checkIsCalledOn(InspectedMemberType.TYPE);
		} else {
			this.checkIsCalledOn(InspectedMemberType.FIELD);
		}

		List codes;
		switch (code) {
			// Example: for an int field "age" the getter is int getAge() and the setter is void
			// setAge(int).
			case GETTER -> codes = List.of(new CheckThat.ReqCode(new ReqCode.Method(this.type, prefixedName("get", this.name)), Optional.empty(), new Class[0]));
			case SETTER -> codes = List.of(new CheckThat.ReqCode(new ReqCode.Method(Void.TYPE, prefixedName("set", this.name)), Optional.empty(), this.type));
			case TEXTUAL_REPRESENTATION -> codes = List.of(new CheckThat.ReqCode(new ReqCode.Method(String.class, "toString"), Optional.of(Override.class), new Class[0]));
			// EQUALITY_CHECK needs both boolean equals(Object) and int hashCode().
			case EQUALITY_CHECK -> codes = List.of(new CheckThat.ReqCode(new ReqCode.Method(Boolean.TYPE, "equals"), Optional.of(Override.class), Object.class), new CheckThat.ReqCode(new ReqCode.Method(Integer.TYPE, "hashCode"), Optional.of(Override.class), new Class[0]));
			// compareTo must take the inspected class itself as its parameter type.
			case NATURAL_ORDERING -> codes = List.of(new CheckThat.ReqCode(new ReqCode.Method(Integer.TYPE, "compareTo"), Optional.of(Override.class), this.clazz));
			// A constructor without parameters that must also be the only declared constructor,
			// since allowOtherConstructors is false.
			case DEFAULT_CONSTRUCTOR -> codes = List.of(new CheckThat.ReqCode(new ReqCode.Constructor(CheckThat.Msg.MSG_DEFAULT_CONSTRUCTOR_IS_WRONG, false), Optional.of(Override.class), new Class[0]));
			default -> {
				CheckThat.Msg.MSG_WRONG_CHECK.fail(new Object[0]);
				throw new IllegalStateException();
			}
		}

		return codes;
	}

	/**
	 * Compares the kind a check requires with the one selected by the last has... call.
	 */
	private void checkIsCalledOn(InspectedMemberType expectedKind) {
		CheckThat.Msg.MSG_WRONG_CHECK.eqOrFail(expectedKind, this.inspectedContentType, new Object[0]);
	}

	/**
	 * Example: ("get", "age") gives "getAge", and an empty name gives the bare prefix.
	 */
	public static String prefixedName(String prefix, String name) {
		return prefix + (name.isEmpty() ? "" : Character.toUpperCase(name.charAt(0)) + name.substring(1));
	}

	/**
	 * Builds an Executable that fails if any required member exists; a lookup that throws counts
	 * as absent. The member list is computed at once, so a kind mismatch fails while the list is
	 * built rather than inside assertAll.
	 */
	private Executable getRequiredMethodNotPresentCond(Condition condition) {
		List<CheckThat.ReqCode<?>> info = this.getRequiredMethodInfo(condition);
		return info.isEmpty() ? () -> {
			CheckThat.Msg.WRONG_CONDITION.fail();
		} : () -> {
			info.stream().forEach((code) -> {
				if (code.type instanceof ReqCode.Method) {
					ReqCode.Method m = (ReqCode.Method) code.type;
					CheckThat.Msg.METHOD_IS_PRESENT.getNoneOrFail(() -> this.containingType.getDeclaredMethod(m.name(), code.types), condition, this.clazz.getSimpleName(), this.classType.getName(CheckThat.GrammarArticle.NO_ARTICLE), this.signature);
				}

				if (code.type instanceof ReqCode.Constructor) {
					CheckThat.ReqCode.Constructor ctor = (CheckThat.ReqCode.Constructor) code.type;
					ctor.failMsg.getNoneOrFail(() -> it.clazz.getDeclaredConstructor(code.types()), this.className);
				}

			});

		};
	}

	/**
	 * Each required method is looked up among the declared methods of containingType with exact
	 * parameter types; its return type must then match exactly and it must be public.
	 */
	private Executable getRequiredMethodCond(Condition condition) {
		List<CheckThat.ReqCode<?>> info = this.getRequiredMethodInfo(condition);
		return () -> {
			info.stream().forEach((code) -> {
				if (code.type instanceof ReqCode.Method) {
					ReqCode.Method m = (ReqCode.Method) code.type;
					CheckThat.ExcSupplier<java.lang.reflect.Method> mGetter = () -> {
						return this.containingType.getDeclaredMethod(m.name(), code.types());
					};
					// For field conditions the message names the field; otherwise it names only
					// the type.
					java.lang.reflect.Method found = this.inspectedContentType == InspectedMemberType.FIELD ? CheckThat.Msg.METHOD_IS_MISSING_FOR_FLD.getOrFail(mGetter, condition, this.clazz.getSimpleName(), this.classType.getName(CheckThat.GrammarArticle.NO_ARTICLE), this.getFldSig(this.name)) : CheckThat.Msg.METHOD_IS_MISSING_FOR_CLASS.getOrFail(mGetter, condition, this.clazz.getSimpleName(), this.classType.getName(CheckThat.GrammarArticle.NO_ARTICLE));
					CheckThat.Msg.MSG_WRONG_PARAMS.arrayEqOrFail(code.types(), found.getParameterTypes(), this.signature);
					CheckThat.Msg.MSG_WRONG_RETURN_NONSPECIFIC.eqOrFail(m.returnType(), found.getReturnType(), this.signature);
					Condition visibility = Condition.getVisibility(found.getModifiers());
					CheckThat.Msg.WRONG_VISIBILITY.eqOrFail(Condition.VISIBLE_TO_ALL, visibility, this.signature);
				}

				if (code.type instanceof ReqCode.Constructor) {
					CheckThat.ReqCode.Constructor ctor = (CheckThat.ReqCode.Constructor) code.type;
					ctor.failMsg.getOrFail(() -> it.clazz.getDeclaredConstructor(code.types()), this.className);
					if (!ctor.allowOtherConstructors()) {
						// With allowOtherConstructors false, any additional declared constructor
						// fails too.
						ctor.failMsg.failOn(it.clazz.getDeclaredConstructors().length != 1, this.className);
					}
				}

			});
			// Natural ordering additionally needs Comparable among the directly implemented
			// interfaces; other conditions have no extra step.
			switch (condition) {
				case NATURAL_ORDERING:
					CheckThat.Msg.MISSING_NATURAL_ORDERING_INTERFACE.failOn(!Arrays.asList(this.clazz.getInterfaces()).contains(Comparable.class), this.signature);
				default:
			}
		};
	}

	/**
	 * Chooses the check by the condition's type and returns it unrun, so thatIs can collect all
	 * results. The local name is the class name for a type and the kind word otherwise; failBy
	 * takes the recorded state first and the requested condition second.
	 */
	private Executable getTypeCondition(Condition condition) {
		String name = this.inspectedContentType == InspectedMemberType.TYPE ? this.className : this.inspectedContentType.getName();
		Executable msgFailIf;
		switch (condition.type) {
			case STATICNESS -> {
				if (this.inspectedContentType == InspectedMemberType.CONSTRUCTOR) {
					msgFailIf = () -> {
						// Constructors take part in no static or final check here, so requesting
						// either is reported as an invalid internal condition.
						CheckThat.Msg.INVALID_COND_FOR.fail(new Object[]{InspectedMemberType.CONSTRUCTOR.getName()});
					};
				} else {
					msgFailIf = () -> {
						// Example: requesting USABLE_WITHOUT_INSTANCE on an instance method gives
						// actual INSTANCE_LEVEL; since the requested condition is the base one of
						// STATICNESS, the "needs to be usable without an instance" text is chosen.
						CheckThat.Msg.MSG_NEEDS_STATIC.failBy(Condition.getStaticness(this.isInspectedMemberStatic), condition, this.name, name);
					};
				}
			}
			case MODIFIABILITY -> {
				if (this.inspectedContentType == InspectedMemberType.CONSTRUCTOR) {
					msgFailIf = () -> {
						CheckThat.Msg.INVALID_COND_FOR.fail(new Object[]{InspectedMemberType.CONSTRUCTOR.getName()});
					};
				} else {
					msgFailIf = () -> {
						CheckThat.Msg.MSG_NEEDS_MODIFIABLE.failBy(Condition.getModifiability(this.isInspectedMemberModifiable), condition, this.signature);
					};
				}
			}
			case ABSTRACTNESS -> msgFailIf = () -> {
				CheckThat.Msg.MSG_NEEDS_ABSTRACT.failBy(Condition.getAbstractness(this.isInspectedMemberAbstract), condition, this.name, name);
			};
			case VISIBILITY -> {
				switch (this.inspectedContentType) {
					case TYPE -> msgFailIf = () -> {
						// Visibility is compared by enum identity with the value recorded from the
						// modifiers.
						CheckThat.Msg.MSG_VISIBILITY.failOn(condition != this.inspectedMemberVisibility, this.name, name);
					};
					case CONSTRUCTOR, METHOD, FIELD -> msgFailIf = () -> {
						CheckThat.Msg.MSG_VISIBILITY_SIG.failOn(condition != this.inspectedMemberVisibility, this.signature);
					};
					default -> msgFailIf = null;
				}
			}
			case DEFAULT_CTOR -> msgFailIf = () ->
			{
				// Checked on the type in it rather than on the selected member; see
				// Condition.hasNoDefaultCtor.
				CheckThat.Msg.MSG_DEFAULT_CONSTRUCTOR_IS_WRONG.failOn(Condition.hasNoDefaultCtor(), CheckThat.it.className);
			};
			default -> msgFailIf = () -> {
				// Conditions with no branch above, such as GETTER or INHERITED, end here.
				CheckThat.Msg.INVALID_COND.fail(new Object[0]);
			};
		}

		return msgFailIf;
	}

	/**
	 * Compares by identity with the recorded type, so a subtype is not accepted; after hasField
	 * this is the field's type.
	 */
	public CheckThat thatReturns(Class<?> returnType) {
		if (isOptional) return this;
		CheckThat.Msg.MSG_WRONG_RETURN_TYPE.failOn(returnType != this.type, CheckThat.it.className);
		return this;
	}

	public CheckThat thatReturns(String returnTypeName) {
		return isOptional
			? this
			: this.thatReturns(this.getType(returnTypeName));
	}

	/**
	 * Exact class match against the selected method's throws clause, so a declared superclass of
	 * the exception does not count. The IllegalArgumentException is turned into
	 * MSG_NEEDS_EXCEPTION_THROW by getOrFail in thatCanRaise.
	 */
	private boolean canThrowException(String exceptionName) {
		Class<?>[] exceptions = it.method.getExceptionTypes();
		Class<?> exceptionType = this.getType(exceptionName);
		if (Arrays.stream(exceptions).noneMatch((x) -> x == exceptionType)) {
			throw new IllegalArgumentException();
		} else {
			return true;
		}
	}

	/**
	 * Needs a method selected by hasMethod; otherwise it fails with MSG_WRONG_CHECK.
	 */
	public CheckThat thatCanRaise(String... expectedExceptionTypeNames) {
		if (isOptional) return this;
		this.checkIsCalledOn(InspectedMemberType.METHOD);
		Arrays.stream(expectedExceptionTypeNames).forEach((name) -> CheckThat.Msg.MSG_NEEDS_EXCEPTION_THROW.getOrFail(() -> this.canThrowException(name), this.signature, name));
		return this;
	}

	/**
	 * Only the direct superclass is compared.
	 */
	public CheckThat thatHasParentClass(Class<?> parentClass) {
		if (isOptional) return this;
		CheckThat.Msg.WRONG_PARENT.eqOrFail(parentClass, this.clazz.getSuperclass(), this.className, parentClass.getSimpleName());
		return this;
	}

	public CheckThat thatHasParentClass(String parentClassName) {
		return this.thatHasParentClass(this.getType(parentClassName));
	}

	/**
	 * Only directly implemented interfaces count; one inherited from a superclass or a
	 * superinterface is not found.
	 */
	public CheckThat thatImplements(Class<?> type) {
		if (isOptional) return this;
		if (!Arrays.asList(this.clazz.getInterfaces()).contains(type)) {
			CheckThat.Msg.INTERFACE_NOT_IMPLEMENTED.fail(this.className, type.getSimpleName());
		}

		return this;
	}

	public CheckThat thatImplements(String typeName) {
		return isOptional
			? this
			: this.thatImplements(this.getType(typeName));
	}

	/**
	 * The name must resolve to an annotation type before the search begins.
	 */
	public CheckThat thatHasAnnotation(String typeName, String... args) {
		Class<?> type = this.getType(typeName);
		CheckThat.Msg.IS_NOT_ANNOT.failOn(!Annotation.class.isAssignableFrom(type), typeName);
		return this.thatHasAnnotation(type);
	}

	/**
	 * Searches the selected method, the selected field, or else the type itself. Reflection
	 * returns only annotations retained at run time, and each annotation object is a proxy
	 * implementing its annotation interface, which the filter tests.
	 */
	@SuppressWarnings("unchecked")
	public CheckThat thatHasAnnotation(Class<?> type) {
		if (isOptional) return this;
		Class<? extends Annotation> annotationType = (Class<? extends Annotation>) type;

		try {
			Annotation[] annotations = it.inspectedContentType == InspectedMemberType.METHOD
				? this.method.getDeclaredAnnotations()
				: it.inspectedContentType == InspectedMemberType.FIELD
				? this.clazz.getDeclaredField(it.name).getDeclaredAnnotations()
				: this.clazz.getDeclaredAnnotations();
			Arrays.stream(annotations).filter((a) -> Arrays.asList(a.getClass().getInterfaces()).contains(annotationType)).findFirst().ifPresentOrElse((ann) -> {
			}, () -> CheckThat.Msg.MISSING_ANNOT.fail(new Object[]{this.signature, annotationType.getSimpleName()}));
		} catch (Exception e) {
			// A lookup that throws, such as for a field that is not declared, gives the same
			// missing-annotation message.
			CheckThat.Msg.MISSING_ANNOT.fail(new Object[]{this.signature, annotationType.getSimpleName()});
		}

		return this;
	}

	public CheckThat thatHasValue(Object content) {
		return this;
	}

	public CheckThat thatHasContent(String fieldName, Object content) {
		return this;
	}

	/**
	 * Rejects types that are not exceptions before delegating to the Class overload.
	 */
	public CheckThat thatThrows(String exceptionName) {
		Class excType = this.getType(exceptionName);
		CheckThat.Msg.IS_NOT_EXCEPTION_TYPE.failOn(!Exception.class.isAssignableFrom(excType), excType.getSimpleName());
		return this.thatThrows(excType);
	}

	/**
	 * Unchecked exceptions need no declaration and pass without a check; a checked one must appear
	 * exactly in the recorded throws clause of the selected method or constructor.
	 */
	public <Exc extends Exception> CheckThat thatThrows(Class<Exc> exceptionType) {
		if (isOptional) return this;
		if (!RuntimeException.class.isAssignableFrom(exceptionType)) {
			Arrays.stream(this.exceptionTypes).filter((excT) -> excT == exceptionType).findFirst().ifPresentOrElse((excT) -> {
			}, () -> CheckThat.Msg.METHOD_MAY_NOT_THROW.fail(this.signature, exceptionType.getSimpleName()));
		}

		return this;
	}

	/**
	 * Like thatThrows, but asking about an unchecked type is reported as an internal condition
	 * error.
	 */
	public <Exc extends Exception> CheckThat thatThrowsCheckedException(Class<Exc> exceptionType) {
		if (isOptional) return this;
		if (!RuntimeException.class.isAssignableFrom(exceptionType)) {
			this.thatThrows(exceptionType);
		} else {
			CheckThat.Msg.CHECK_FOR_UNCHECKED.fail(exceptionType.getSimpleName());
		}

		return this;
	}

	/**
	 * Compares the recorded type with void; after hasMethod that is the return type.
	 */
	public CheckThat thatReturnsNothing() {
		if (isOptional) return this;
		CheckThat.Msg.METHOD_MUST_NOT_RETURN.eqOrFail(Void.TYPE, this.type, this.signature);
		return this;
	}

	/**
	 * Example: while checking Person in package shop, "Person" returns the inspected class itself,
	 * "Item" also tries shop.Item, and "count: int" resolves int after dropping the name.
	 */
	private Class<?> getType(String simpleTypeName) {
		TypeWithName analyzedType = TypeWithName.parse(simpleTypeName);
		if (this.clazz.getSimpleName().equals(analyzedType.typeName())) {
			return this.clazz;
		} else {
			Package thisPackage = this.containingType.getPackage();
			return this.getType(analyzedType.typeName(), Optional.of(thisPackage.getName()));
		}
	}

	private Class<?> getType(String simpleTypeName, Optional<String> packageName) {
		return getType(simpleTypeName, packageName, this.typeParameterNames);
	}

	/**
	 * Resolution order: type parameter names map to Object; "array of X" or "vararg of X" become
	 * X[]; then Class.forName as written, then within packageName, then java.lang, java.util and
	 * org.junit.jupiter.params, and last the primitive and void names. Anything else fails with
	 * UNKNOWN_TYPE.
	 */
	private static Class<?> getType(String simpleTypeName, Optional<String> packageName, Set<String> typeParameterNames) {
		if (typeParameterNames.contains(simpleTypeName)) return Object.class;

		String[] tokens = simpleTypeName.split(" ");
		// With more than two words, "array of int" splits into array, of, int and yields int[],
		// and "array of array of int" recurses to int[][]. Other text of three or more words keeps
		// only its first word.
		if (tokens.length > 2) {
			if (Set.of("array", "vararg").contains(tokens[0])) {
				return getType(Arrays.stream(tokens).skip(2L).collect(Collectors.joining(" ")), packageName, typeParameterNames).arrayType();
			}
			return getType(tokens[0], packageName, typeParameterNames);
		}
		String typeName = tokens[0];

		try {
			return Class.forName(typeName);
		} catch (ClassNotFoundException e) {
			if (packageName.isPresent() && !typeName.contains(".")) {
				try {
					return Class.forName("%s.%s".formatted(packageName.get(), typeName));
				} catch (ClassNotFoundException ignored) {
				}
			}

			// Set.of has no defined iteration order, so a simple name present in more than one of
			// these packages may resolve to any of them.
			for (String foundPackageName : Set.of("java.lang", "java.util", "org.junit.jupiter.params")) {
				try {
					return Class.forName(foundPackageName + "." + typeName);
				} catch (ClassNotFoundException ignored) {
				}
			}

			if (primitivesAndVoid.containsKey(typeName)) {
				return primitivesAndVoid.get(typeName);
			} else {
				CheckThat.Msg.UNKNOWN_TYPE.fail(simpleTypeName);
				// Msg.fail always throws; this only gives the path an ending.
				throw new IllegalStateException();
			}
		}
	}

	/**
	 * Adapts a function that may throw a checked exception; a thrown exception becomes a test
	 * failure carrying its toString, and Assertions.fail throws before the return null.
	 */
	private static <T, U> Function<T, U> noExc(CheckThat.ExcFunction<T, U> f) {
		return (x) -> {
			try {
				return f.apply(x);
			} catch (Exception e) {
				Assertions.fail(() -> {
					return e.toString();
				});
				return null;
			}
		};
	}

	public CheckThat withTypeParameter(String typeParameterName) {
		return withTypeParameters(typeParameterName);
	}

	public CheckThat withTypeParameters(String... typeParameterNames) {
		// Type parameter names are later resolved as Object.
		Arrays.stream(typeParameterNames).forEach(this.typeParameterNames::add);
		return this;
	}

	public CheckThat withInitialValue(Object param) {
		return this;
	}

	/**
	 * Walks the cause chain from t down to the innermost cause and trims each trace.
	 */
	private static void simplifyWithCauses(Throwable t) {
		Stream.iterate(t, (x) -> x != null, Throwable::getCause).forEach(CheckThat::simplifyStackTrace);
	}

	/**
	 * Composes f and p: the result holds when p holds for f's value.
	 */
	private static <T, U> Predicate<T> testOn(Function<T, U> f, Predicate<U> p) {
		return (x) -> {
			return p.test(f.apply(x));
		};
	}

	/**
	 * Drops frames from JDK modules and frames whose class name contains any listed fragment,
	 * including this class's own name, so mostly the tested and testing code remains. Frames with
	 * no module name are kept unless a class name fragment matches.
	 */
	private static void simplifyStackTrace(Throwable t) {
		Set<String> blackListedModulePrefix = Set.of("java.", "jdk.");
		Set<String> blackListedStackFrame = Set.of(".internal.", "org.junit.", "java.", "com.sun.", ".proxy.", CheckThat.class.getName());
		StackTraceElement[] stack = Arrays.stream(t.getStackTrace()).filter((element) -> {
			return testOn(StackTraceElement::getModuleName, (moduleName) -> {
				return moduleName == null || blackListedModulePrefix.stream().noneMatch(moduleName::startsWith);
			}).test(element);
		}).filter((ste) -> {
			return blackListedStackFrame.stream().noneMatch(ste.getClassName()::contains);
		}).toArray((size) -> {
			return new StackTraceElement[size];
		});
		t.setStackTrace(stack);
	}

	/**
	 * Unless verbose, reshapes errors from f into lean wrappers. A MultipleFailuresError holding
	 * exactly one AssertionFailedError is unwrapped so its expected and actual values stay
	 * available. The catch order matters, since both assertion types are also Errors; any other
	 * Error becomes the RuntimeException ToThePoint. Msg methods call this themselves, so failures
	 * collected by assertAll are usually ToThePointEq already and get wrapped once more here.
	 */
	public static void shortenFailMsg(Runnable f) {
		if (verboseStackTrace) {
			f.run();
		} else {
			try {
				f.run();
			} catch (MultipleFailuresError e) {
				List<Throwable> fs = e.getFailures();
				if (fs.size() != 1 || !(fs.get(0) instanceof AssertionFailedError)) {
					throw new CheckThat.ToThePoints(e);
				}

				throw new CheckThat.ToThePointEq((AssertionFailedError) fs.get(0));
			} catch (AssertionFailedError e) {
				throw new CheckThat.ToThePointEq(e);
			} catch (Error e) {
				throw new CheckThat.ToThePoint(e);
			}

		}
	}

	/**
	 * Marks a test method to run only when the inspected type declares a field with the given name
	 * and exact type, written as "name: Type". Through the meta-annotation ExtendWith, JUnit
	 * applies Ex to each method carrying it.
	 */
	@Target({ElementType.METHOD})
	@Retention(RetentionPolicy.RUNTIME)
	@ExtendWith(CheckThat.RequiresField.Ex.class)
	public @interface RequiresField {
		String value();

		public static class Ex implements ExecutionCondition {
			public Ex() {
			}

			/**
			 * Needs it set and the value in "name: Type" form; a value without a colon makes
			 * name().get() throw. Returning disabled skips the test rather than failing it.
			 */
			public ConditionEvaluationResult evaluateExecutionCondition(ExtensionContext context) {
				CheckThat.RequiresField anno = context.getRequiredTestMethod().getDeclaredAnnotation(CheckThat.RequiresField.class);
				CheckThat.TypeWithName analysisResult = TypeWithName.parse(anno.value());
				String fieldName = analysisResult.name().get();
				return !this.isFieldAvailable(fieldName, CheckThat.it.getType(anno.value())) ? ConditionEvaluationResult.disabled("Field %s of type %s is unknown".formatted(fieldName, analysisResult.typeName())) : ConditionEvaluationResult.enabled("");
			}

			/**
			 * Any reflection failure, such as an undeclared field, counts as unavailable.
			 */
			private boolean isFieldAvailable(String fieldName, Class<?> fieldType) {
				try {
					return CheckThat.it.clazz.getDeclaredField(fieldName).getType() == fieldType;
				} catch (Exception e) {
					return false;
				}
			}
		}
	}

	/**
	 * Delegates message and failures to the wrapped error and trims the traces only when first
	 * asked for them, marking that so it happens once.
	 */
	public static class ToThePoints extends MultipleFailuresError {
		private MultipleFailuresError e;
		private boolean isSimplified = false;

		public ToThePoints(MultipleFailuresError e) {
			super(e.getMessage(), e.getFailures());
			this.e = e;
		}

		public String getMessage() {
			return this.e.getMessage();
		}

		public List<Throwable> getFailures() {
			return this.e.getFailures();
		}

		public boolean hasFailures() {
			return this.e.hasFailures();
		}

		public StackTraceElement[] getStackTrace() {
			if (!this.isSimplified) {
				CheckThat.simplifyWithCauses(this.e);
				this.e.getFailures().stream().forEach(CheckThat::simplifyStackTrace);
				this.isSimplified = true;
			}

			return this.e.getStackTrace();
		}

		/**
		 * Removes this wrapper's class name from the text so only the message remains; the same
		 * holds for the other wrappers below.
		 */
		public String toString() {
			return super.toString().replaceAll(this.getClass().getCanonicalName() + ": ", "");
		}
	}

	/**
	 * Keeps expected and actual of the wrapped failure so tools can show a comparison, while its
	 * trace is trimmed lazily on first request.
	 */
	public static class ToThePointEq extends AssertionFailedError {
		private AssertionFailedError e;
		private boolean isSimplified = false;

		public ToThePointEq(AssertionFailedError e) {
			super(e.getMessage(), e.getExpected(), e.getActual(), e.getCause());
			this.e = e;
		}

		public String getMessage() {
			return this.e.getMessage();
		}

		public ValueWrapper getActual() {
			return this.e.getActual();
		}

		public ValueWrapper getExpected() {
			return this.e.getExpected();
		}

		public StackTraceElement[] getStackTrace() {
			if (!this.isSimplified) {
				CheckThat.simplifyWithCauses(this.e);
				this.isSimplified = true;
			}

			return this.e.getStackTrace();
		}

		public String toString() {
			return super.toString().replaceAll(this.getClass().getCanonicalName() + ": ", "");
		}
	}

	/**
	 * An unchecked wrapper for any other Error; the wrapped error's traces are trimmed at once.
	 */
	public static class ToThePoint extends RuntimeException {
		public ToThePoint(Error e) {
			super(e);
			CheckThat.simplifyWithCauses(e);
		}

		/**
		 * Reads the cause through super because the overridden getCause hides it when not verbose.
		 * A MultipleFailuresError with one failure is described by that failure, as
		 * "AssertionFailedError: text"; several failures keep the combined message.
		 */
		public String getMessage() {
			Throwable toDescribe = super.getCause();
			String errorType = toDescribe.getClass().getSimpleName();
			if (toDescribe instanceof MultipleFailuresError e) {
				List<Throwable> fs = e.getFailures();
				if (fs.size() > 1) {
					return toDescribe.getMessage();
				}

				toDescribe = fs.get(0);
				errorType = toDescribe.getClass().getSimpleName();
			}

			return errorType + ": " + toDescribe.getMessage();
		}

		/**
		 * Hides the cause unless verbose, so printed traces end at this wrapper.
		 */
		public synchronized Throwable getCause() {
			return CheckThat.verboseStackTrace ? super.getCause() : null;
		}

		public String toString() {
			return super.toString().replaceAll(this.getClass().getCanonicalName() + ": ", "");
		}
	}

	public static record TypeWithName(String typeName, Optional<String> name) {
		public TypeWithName(String typeName, Optional<String> name) {
			this.typeName = typeName;
			this.name = name;
		}

		/**
		 * Example: "age: int" gives type "int" and name "age", and "int" gives no name. With
		 * several colons, as in "a:b:c", the first part is the name and the last the type; both
		 * are stripped of surrounding spaces.
		 */
		public static CheckThat.TypeWithName parse(String fullValue) {
			String[] nameAndType = fullValue.split(":");
			Optional<String> name = nameAndType.length > 1 ? Optional.of(nameAndType[0].strip()) : Optional.empty();
			String type = nameAndType[nameAndType.length - 1].strip();
			return new CheckThat.TypeWithName(type, name);
		}

		public String typeName() {
			return this.typeName;
		}

		public Optional<String> name() {
			return this.name;
		}
	}

	/**
	 * One member required by a condition: its kind, either a method with return type and name or a
	 * constructor with its failure message, an optional annotation, and the exact parameter types.
	 */
	private static record ReqCode<RT extends ReqCode.Type>(RT type, Optional<Class<?>> annot, Class<?>... types) {
		private ReqCode(RT type, Optional<Class<?>> annot, Class<?>... types) {
			this.type = type;
			this.annot = annot;
			this.types = types;
		}

		sealed interface Type permits Method, Constructor {
		}

		record Method(Class<?> returnType, String name) implements Type {
		}

		record Constructor(Msg failMsg, boolean allowOtherConstructors) implements Type {
		}
	}

	public static record ParentInfo(Class<?> parent) {
		public ParentInfo(Class<?> parent) {
			this.parent = parent;
		}
	}

	/**
	 * The parameter types of a constructor or method.
	 */
	public static record ParamTypes(Class<?>... params) {
		public ParamTypes(Class<?>... params) {
			this.params = params;
		}
	}

	/**
	 * Reports a class the JVM could not load in the form of CLASS_NOT_EXISTS; trace and cause stay
	 * hidden unless verbose.
	 */
	public static class NoClassFoundException extends RuntimeException {
		public NoClassFoundException(NoClassDefFoundError e) {
			super(e.getMessage());
		}

		public synchronized Throwable getCause() {
			return CheckThat.verboseStackTrace ? super.getCause() : null;
		}

		public StackTraceElement[] getStackTrace() {
			return CheckThat.verboseStackTrace ? super.getStackTrace() : new StackTraceElement[0];
		}

		public String toString() {
			String prefix = "%s: ".formatted(this.getClass().getCanonicalName());
			// The JVM names classes with slashes, so "shop/Item" becomes "shop.Item" before
			// formatting.
			String className = super.toString().replaceFirst(prefix, "").replaceAll("/", ".");
			return CheckThat.Msg.CLASS_NOT_EXISTS.getFormat(usedLang).formatted(className, ClassType.A_CLASS.getName(GrammarArticle.NO_ARTICLE));
		}
	}

	/**
	 * Each constant carries English and Hungarian format texts and the classes of its parameters;
	 * the helpers below test a condition, mark isAllPreviousTestsOK false and throw through
	 * shortenFailMsg. TEST_CONDITION messages report a misused check rather than a fault in the
	 * tested code and get an internal-error prefix.
	 */
	public static enum Msg {
		L10N_LANG_IS_MISSING(MsgConcerns.TEST_CONDITION, "Missing message text in English for %s", "A %s üzenet magyar szövege nincsen meg", String.class),
		L10N_WRONG_MSG_FMT_PARAMS(MsgConcerns.TEST_CONDITION, "Wrong message format parameters for %s", "A %s üzenet rosszul van paraméterezve", String.class),
		COND_ONLY_VALID_FOR(MsgConcerns.TEST_CONDITION, "Invalid condition: should only be invoked on a %s", "Érvénytelen feltétel: csak erre vonatkozhat: %s", String.class),
		INVALID_COND_FOR(MsgConcerns.TEST_CONDITION, "Invalid condition: should not be invoked on a %s", "Érvénytelen feltétel: erre nem vonatkozhat: %s", String.class),
		INVALID_COND(MsgConcerns.TEST_CONDITION, "Invalid condition", "Érvénytelen feltétel"),

		CHECK_FOR_UNCHECKED(MsgConcerns.TEST_CONDITION, "Checking for unchecked exception %s", "Nem ellenőrzött kivétel (%s) dobásának vizsgálata", String.class),
		WRONG_CONDITION(MsgConcerns.TEST_CONDITION, "Wrong condition", "Hibás feltétel"),
		MSG_WRONG_CHECK(MsgConcerns.TEST_CONDITION, "Wrong check", "Hibás vizsgálat"),

		UNKNOWN_TYPE("Unknown type: %s", "Ismeretlen típus: %s", String.class),
		IS_NOT_EXCEPTION_TYPE("%s is not an exception type", "%s nem kivételtípus", String.class),
		METHOD_IS_MISSING_FOR_CLASS("Missing method (%s) for %3$s %2$s", "Egy metódus (%s) hiányzik ebben: %s %s", Condition.class, String.class, String.class),
		METHOD_IS_MISSING_FOR_FLD("Missing method (%s) for field in %3$s %2$s: %4$s", "Egy metódus (%s) hiányzik ehhez az adattaghoz (%s %s): %s", Condition.class, String.class, String.class, String.class),
		METHOD_IS_PRESENT("A %s method was found for field in %3$s %2$s: %4$s", "Nem kívánt metódus (%s) érhető el ehhez az adattaghoz (%s %s): %s", Condition.class, String.class, String.class, String.class),
		MSG_WRONG_RETURN_SPECIFIC("The return type of %s is not of type %s", "A %s visszatérése nem %s típusú", String.class, String.class),
		MSG_WRONG_RETURN_NONSPECIFIC("Wrong return type for %s", "A %s visszatérése nem megfelelő", String.class),
		WRONG_VISIBILITY("%s has wrong visibility", "A %s láthatósága nem megfelelő", String.class),
		MSG_WRONG_PARAMS("Parameters for %s are wrong", "A %s paraméterei nem megfelelők", String.class),
		MISSING_CLASS("Class %s does not exist", "A %s osztály nem létezik", String.class),
		IS_NOT_PARENT_OF("Class %s is not the parent of class %s", "A %s osztály nem szülője a %s osztálynak", String.class, String.class),
		EXCEPTION_IS_UNCHECKED("%s is not a checked exception", "A %s nem ellenőrzött kivétel", String.class),
		EXCEPTION_IS_NOT_UNCHECKED("%s is not an unchecked exception", "A %s nem nem-ellenőrzött kivétel", String.class),
		CLASS_IS_NOT_EXCEPTION("Class %s is not supposed to be an exception", "A %s osztálynak nem kivételnek kellene lennie", String.class),
		CLASS_WRONG_PARENT("Class %s should have %s as the parent class", "A %s osztály szülője nem %s", String.class, String.class),
		CLASS_NOT_EXISTS("%2$s %1$s does not exist", "A %s %s nem létezik", String.class, String.class),
		METHOD_MAY_NOT_THROW("%s may not throw exception %s", "A %s nem válthat ki %s kivételt", String.class, String.class),
		WRONG_PARENT("The parent class of %s is not %s", "A %s osztály szülője nem %s", String.class, String.class),
		INTERFACE_NOT_IMPLEMENTED("Class %s does not implement interface %s", "A %1$s oszály nem implementálja a %2$s interfészt", String.class, String.class),
		IS_NOT_ANNOT("%s is not an annotation", "A %s nem annotáció", String.class),
		METHOD_MUST_NOT_RETURN("Method %s must not have a return value", "A %s metódusnak nem lehet visszatérési értéke", String.class),
		ENUM_CONSTANT_IS_ALLCAPS("Element '%2$s' of enum %1$s is not in all caps", "A %s felsorolási típus '%s' eleme nem csupa nagybetűs", String.class, String.class),
		HAS_CONSTRUCTOR_WITH_PARAMS("Class %s needs a constructor with the parameters (%s)", "A %s osztály nem rendelkezik (%s) paraméterezésű konstruktorral", String.class, String.class),
		FIELD_HAS_TYPE("The type of %s is not %s", "A %s adattag típusa nem %s", String.class, String.class),
		MISSING_UNIT("%2$s %1$s is missing %3$s", "A %s %s tartalmából hiányzik %s", String.class, String.class, String.class),
		IS_RIGHT_CLASS_KIND("%s is not %s", "%s nem %s", String.class, String.class),
		METHOD_NOT_FOUND_IN_CLASS("%2$s %1$s does not contain %3$s", "%s %s nem tartalmában nincsen %s", String.class, String.class, String.class),
		MISSING_INHERITED_ANNOTATION("%s is inherited but not annotated as such", "%s felüldefiniálja a szülőtől öröklött megvalósítást, de ez nincsen jelölve", String.class),
		ENUM_HAS_WRONG_ELEMENT_COUNT("The element count of %2$s %1$s is wrong", "%s %s elemszáma nem megfelelő", String.class, String.class),
		ENUM_ELEMS_WRONG_ORDER("%2$s %1$s contains its elements in the wrong order", "A %s %s rossz sorrendben tartalmazza az elemeit", String.class, String.class),
		NEEDS_TO_BE_INHERITED_FROM("%s needs to be inherited from class %s", "A %s nem a %s osztályból származik", String.class, String.class),
		ENUM_HAS_MISSING_ELEM("%2$s %1$s does not contain element %3$s", "A %s %s nem tartalmazza ezt az elemet: %s", String.class, String.class, String.class),
		MISSING_ANNOT("The %s has no annotation %s", "A %s nem rendelkezik %s annotációval", String.class, String.class),
		MISSING_ANNOT_SHORTMSG("The %s is missing an %s annotation", "A %s kódjában szükséges, de hiányzik egy %s annotáció", String.class, String.class),
		MSG_VISIBILITY("The visibility of %2$s %1$s is wrong", "A %s %s láthatósága nem megfelelő", String.class, String.class),
		MSG_VISIBILITY_SIG("The visibility of %s is wrong", "A %s láthatósága nem megfelelő", String.class),
		/**
		 * Constants with a Condition.Type have two text pairs: the first when the requested
		 * condition is the base one of that type, the second for its opposite.
		 */
		MSG_NEEDS_ABSTRACT(Condition.Type.ABSTRACTNESS, "%2$s %1$s must be implemented", "A %s %s az elvárásokkal szemben nem rendelkezik megvalósítással", "%2$s %1$s must not be implemented", "A %s %s az elvárásokkal szemben rendelkezik megvalósítással", String.class, String.class),
		MSG_NEEDS_MODIFIABLE(Condition.Type.MODIFIABILITY, "%s must be modifiable", "A %s az elvárásokkal szemben nem módosítható", "%s must not be modifiable", "A %s nem lehet módosítható", String.class),
		MSG_NEEDS_STATIC(Condition.Type.STATICNESS, "%2$s %1$s needs to be usable without an instance", "A %s %s osztályszintű kellene, hogy legyen", "%2$s %1$s needs to be instance-level", "A %s %s példányszintű kellene, hogy legyen", String.class, String.class),
		TEST_METHOD_INVALID("Class %s is missing tester method %s", "A %s osztályban nincsen megfelelő %s tesztelő metódus", String.class, String.class),
		MISSING_NATURAL_ORDERING_INTERFACE("%s is missing the interface of natural ordering", "A %s nem használja a természetes rendezés interfészét", String.class),
		MSG_DEFAULT_CONSTRUCTOR_IS_WRONG("%s does not have a default constructor", "A %s nem rendelkezik alapértelmezett konstruktorral", String.class),
		MSG_WRONG_RETURN_TYPE("%s has wrong return type", "A %s visszatérési típusa nem megfelelő", String.class),
		MSG_NEEDS_EXCEPTION_THROW("%s has to be able to raise exception %s", "A %s nem képes a következő fajta kivételt kiváltani: %s", String.class, String.class),
		MISSING_ANNOTATION("%s: %s is missing an annotation", "%s: A %s nem tartalmaz egy elvárt annotációt", Condition.class, String.class),
		PARENT_WRONG_CONSTRUCTORS("Unexpected constructor(s) in parent of %s", "A %s szülőjének konstruktora(i) nem az elvártaknak megfelelők", String.class),
		MISSING_INHERITED_METHOD_IN_PARENT("Method %s not found in %s", "A %s metódus nem található %s szülőjében", String.class, String.class),
		DOES_NOT_IMPLEMENT_INHERITED_METHOD("Method %s does not implement %s", "A %s metódus nem jól valósítja meg a %s szülőbeli metódust", String.class, String.class);

		/**
		 * The prefix is picked by the current language in getFormat.
		 */
		private final Map<Lang, String> internalMsgPrefix = Map.of(CheckThat.Lang.EN, "Internal error: ", CheckThat.Lang.HU, "Rendszerhiba: ");
		public final Optional<Condition.Type> conditionType;
		public final MsgConcerns concerns;
		/**
		 * Keyed first by whether the base condition was requested, then by language; constants
		 * without a second text pair have only the key true.
		 */
		private Map<Boolean, Map<Lang, String>> condToLangToTxt;
		/**
		 * Compared with the runtime classes of the actual arguments in localizeMsg.
		 */
		Class<?>[] typeParams;

		private Msg(String enText, String hunText, Class<?>... paramTypes) {
			this(MsgConcerns.USER_CODE, enText, hunText, paramTypes);
		}

		private Msg(MsgConcerns concerns, String enText, String hunText, Class<?>... paramTypes) {
			this(concerns, Optional.empty(), enText, hunText, Optional.empty(), Optional.empty(), paramTypes);
		}

		private Msg(Condition.Type conditionType, String enYesCondText, String hunYesCondText, String enNoCondText, String hunNoCondText, Class<?>... paramTypes) {
			this(MsgConcerns.USER_CODE, Optional.of(conditionType), enYesCondText, hunYesCondText, Optional.of(enNoCondText), Optional.of(hunNoCondText), paramTypes);
		}

		private Msg(MsgConcerns concerns, Optional<Condition.Type> conditionType, String enText, String huText, Optional<String> enNoCondText, Optional<String> huNoCondText, Class<?>... typeParams) {
			this.conditionType = conditionType;
			this.concerns = concerns;
			this.typeParams = typeParams;
			// The two opposite texts arrive together from the Condition.Type constructor, so a
			// present English one comes with a Hungarian one.
			if (enNoCondText.isPresent()) {
				this.condToLangToTxt = Map.of(true, this.msgMap(enText, huText), false, this.msgMap(enNoCondText.get(), huNoCondText.get()));
			} else {
				this.condToLangToTxt = Map.of(true, this.msgMap(enText, huText));
			}

			this.condToLangToTxt.values().stream().forEach((langToTxt) -> {
				langToTxt.entrySet().stream().filter((x) -> {
					// Counts the '%' characters in each text. Every text must contain
					// exactly as many as there are parameter types, so "%2$s %1$s does not exist"
					// with two String types passes. A literal "%%" counts twice. A mismatch throws
					// during enum initialisation, and the whole Msg class then fails to load.
					return x.getValue().chars().filter((i) -> {
						return i == '%';
					}).count() != (long)typeParams.length;
				}).findFirst().ifPresent((wrongTypeParamLangMessage) -> {
					this.checkMsgFmt(wrongTypeParamLangMessage, typeParams);
				});
			});
		}

		/**
		 * Always throws, naming the constant, the offending text and both counts, so the
		 * initialisation error points at the wrong message.
		 */
		private void checkMsgFmt(Map.Entry<Lang, String> wrongTypeParamLangMessage, Class<?>... typeParams) {
			long fmtParamNum = wrongTypeParamLangMessage.getValue().chars().filter((i) -> {
				return i == '%';
			}).count();
			int typeParamNum = typeParams.length;
			throw new IllegalStateException(String.format("MsgType %s init: \"%s\" has %d format params but %d type args", this, wrongTypeParamLangMessage, fmtParamNum, typeParamNum));
		}

		public String getFormat(String langName) {
			return this.getFormat(CheckThat.Lang.get(langName));
		}

		public String getFormat(String langName, boolean hasCondition) {
			return this.getFormat(CheckThat.Lang.get(langName), hasCondition);
		}

		public String getFormat(Lang lang) {
			return this.getFormat(lang, true);
		}

		/**
		 * Example: MSG_WRONG_CHECK in English gives "Internal error: Wrong check"; the
		 * hasCondition key must exist for this constant.
		 */
		public String getFormat(Lang lang, boolean hasCondition) {
			return (this.concerns == MsgConcerns.TEST_CONDITION ? this.internalMsgPrefix.get(lang) : "") + this.condToLangToTxt.get(hasCondition).get(lang);
		}

		/**
		 * While the first two constants are being constructed their static fields are still null,
		 * so the checks that use them are skipped until both exist.
		 */
		private static boolean isEnumInitialValuesDone() {
			return L10N_LANG_IS_MISSING != null && L10N_WRONG_MSG_FMT_PARAMS != null;
		}

		/**
		 * Pairs texts with Lang.values() by position, so texts must follow the order EN, HU; their
		 * count is checked against the language count once the two L10N constants exist.
		 */
		private Map<Lang, String> msgMap(String... texts) {
			Lang[] langs = CheckThat.Lang.values();
			if (isEnumInitialValuesDone()) {
				L10N_LANG_IS_MISSING.eqOrFail(texts.length, langs.length, this);
			}

			return IntStream.range(0, langs.length).boxed().collect(Collectors.toMap((x) -> {
				return langs[x];
			}, (x) -> {
				return texts[x];
			}));
		}

		/**
		 * Nothing in this class sets the flag back, so it records any failure since class loading.
		 */
		private void testFailed() {
			CheckThat.isAllPreviousTestsOK = false;
		}

		private void fail(Object... params) {
			this.testFailed();
			CheckThat.shortenFailMsg(() -> {
				Assertions.fail(() -> {
					return this.localizeMsg(params);
				});
			});
		}

		/**
		 * The message is built lazily inside Assertions.fail, so nothing is formatted when the
		 * condition is false.
		 */
		private void failOn(boolean condition, Object... params) {
			if (condition) {
				this.testFailed();
				CheckThat.shortenFailMsg(() -> {
					Assertions.fail(() -> {
						return this.localizeMsg(true, params);
					});
				});
			}
		}

		/**
		 * hasCondition is true only when expected is the base condition registered for this
		 * constant's type, which picks the first text pair. It calls get() on conditionType, so
		 * only constants built with a Condition.Type can use it.
		 */
		private void failBy(Condition actual, Condition expected, Object... params) {
			if (!actual.equals(expected)) {
				this.testFailed();
				boolean hasCondition = this.conditionType.get().hasCondition(expected);
				CheckThat.shortenFailMsg(() -> {
					Assertions.fail(() -> {
						return this.localizeMsg(hasCondition, params);
					});
				});
			}
		}

		/**
		 * Element-wise comparison with equals, so both order and length matter.
		 */
		private <T> void arrayEqOrFail(T[] shouldBe, T[] isActually, Object... params) {
			this.failOn(!Arrays.equals(shouldBe, isActually), params);
		}

		private <T> void eqOrFail(T shouldBe, T isActually, Object... params) {
			// Compares by value, so boxed counts of any size compare equal; for Class objects and
			// enum constants that is identity.
			this.failOn(!Objects.equals(shouldBe, isActually), params);
		}

		/**
		 * Fails only when both refer to the same object; with the Class values passed here that is
		 * the same as equality.
		 */
		private <T> void notEqOrFail(T antiExpected, T potentiallyActual, Object... params) {
			this.failOn(antiExpected == potentiallyActual, params);
		}

		/**
		 * Any Throwable from the getter, assertion errors included, is reported with this
		 * constant's message.
		 */
		public <T> T getOrFail(CheckThat.ExcSupplier<T> valueGetter, Object... params) {
			try {
				return valueGetter.get();
			} catch (Throwable e) {
				this.fail(params);
				throw new IllegalStateException();
			}
		}

		/**
		 * The opposite of getOrFail: a throwing getter means success, and a returned value fails.
		 */
		public <T> void getNoneOrFail(CheckThat.ExcSupplier<T> valueGetter, Object... params) {
			try {
				valueGetter.get();
			} catch (Throwable e) {
				return;
			}
			this.fail(params);
		}

		private String localizeMsg(Object... params) {
			return this.localizeMsg(true, params);
		}

		/**
		 * Before formatting, checks the argument count and that each argument's runtime class
		 * equals the declared class exactly, so an instance of a subclass counts as wrong. Such a
		 * mismatch is reported through L10N_WRONG_MSG_FMT_PARAMS instead of this message.
		 */
		private String localizeMsg(boolean hasCondition, Object... params) {
			if (isEnumInitialValuesDone()) {
				L10N_WRONG_MSG_FMT_PARAMS.eqOrFail(params.length, this.typeParams.length, this.toString());
				IntStream.range(0, params.length).filter((i) -> {
					return params[i].getClass() != this.typeParams[i];
				}).mapToObj((i) -> {
					return params[i].getClass();
				}).findFirst().ifPresent(L10N_WRONG_MSG_FMT_PARAMS::fail);
			}

			return String.format(this.getFormat(CheckThat.usedLang, hasCondition), params);
		}

		public static enum MsgConcerns {
			USER_CODE,
			TEST_CONDITION;

			private MsgConcerns() {
			}
		}
	}

	public static enum Lang {
		EN,
		HU;

		private Lang() {
		}

		public static CheckThat.Lang get(String name) {
			// "hu" in any case selects Hungarian; setLang uses this too.
			return name.toUpperCase().equals("HU") ? HU : EN;
		}

		/**
		 * Chooses by the current language on each call.
		 */
		public static String getTxt(String enString, String huString) {
			return usedLang.equals(HU) ? huString : enString;
		}

		/**
		 * Affects messages and labels built after the call; a signature already stored in a
		 * CheckThat keeps its old language.
		 */
		public static void setLang(String name) {
			CheckThat.usedLang = get(name);
		}
	}

	public static enum GrammarArticle {
		NO_ARTICLE,
		DEFINITE,
		INDEFINITE;

		private GrammarArticle() {
		}
	}

	@FunctionalInterface
	public interface ExcSupplier<T> {
		T get() throws Exception;
	}

	private interface ExcFunction<T, U> {
		U apply(T value) throws Exception;
	}

	/**
	 * Each constant belongs to a Type; the constants flagged as base, the positive forms such as
	 * USABLE_WITHOUT_INSTANCE, are registered per Type, and every constant is also collected in
	 * Type.conditions. The visibility constants carry a predicate over modifier bits.
	 */
	public static enum Condition {

		USABLE_WITHOUT_INSTANCE(Condition.Type.STATICNESS, true),
		INSTANCE_LEVEL(Condition.Type.STATICNESS),
		MODIFIABLE(Condition.Type.MODIFIABILITY, true),
		NOT_MODIFIABLE(Condition.Type.MODIFIABILITY),
		FULLY_IMPLEMENTED(Condition.Type.ABSTRACTNESS, true),
		NOT_IMPLEMENTED(Condition.Type.ABSTRACTNESS),

		GETTER(Condition.Type.REQUIRED_METHOD),
		SETTER(Condition.Type.REQUIRED_METHOD),

		INHERITED(Condition.Type.INHERITANCE),

		TEXTUAL_REPRESENTATION(Condition.Type.REQUIRED_METHOD),
		EQUALITY_CHECK(Condition.Type.REQUIRED_METHOD),
		NATURAL_ORDERING(Condition.Type.REQUIRED_METHOD),


		VISIBLE_TO_ALL(Condition.Type.VISIBILITY, Optional.of(Modifier::isPublic)),
		VISIBLE_TO_PACKAGE(Condition.Type.VISIBILITY, Optional.of(Condition::isPackagePrivate)),
		VISIBLE_TO_SUBCLASSES(Condition.Type.VISIBILITY, Optional.of(Modifier::isProtected)),
		VISIBLE_TO_NONE(Condition.Type.VISIBILITY, Optional.of(Modifier::isPrivate)),

		DEFAULT_CONSTRUCTOR(Condition.Type.DEFAULT_CTOR, true);


		/**
		 * Present only for the four visibility constants; getVisibility calls get() on it.
		 */
		public final Optional<Predicate<Integer>> condition;
		public final Condition.Type type;
		public final boolean isBaseCondition;

		// True for package-private modifiers: none of public, protected or private.
		private static boolean isPackagePrivate(int modifiers) {
			return Stream.<IntPredicate>of(Modifier::isPublic, Modifier::isProtected, Modifier::isPrivate).noneMatch((pred) -> pred.test(modifiers));
		}

		/**
		 * True unless the type in it declares exactly one constructor, without parameters, whose
		 * publicness matches the class's. Example: a public class with a public no-argument
		 * constructor gives false; the same class with a package-private one gives true, as does
		 * any class with two constructors.
		 */
		private static boolean hasNoDefaultCtor() {
			java.lang.reflect.Constructor[] ctors = CheckThat.it.clazz.getDeclaredConstructors();
			if (ctors.length != 1)
				return true;

			if (ctors[0].getParameterTypes().length != 0)
				return true;

			return Modifier.isPublic(CheckThat.it.clazz.getModifiers()) ^ Modifier.isPublic(ctors[0].getModifiers());
		}

		Condition(Condition.Type type, boolean isBaseCondition) {
			this(type, isBaseCondition, Optional.empty());
		}

		Condition(Condition.Type type) {
			this(type, false);
		}

		Condition(Condition.Type type, Optional<Predicate<Integer>> condition) {
			this(type, false, condition);
		}

		/**
		 * Runs in each constant's constructor; accessing the Type maps triggers initialisation of
		 * the nested Type enum first, so they exist here.
		 */
		Condition(Condition.Type type, boolean isBaseCondition, Optional<Predicate<Integer>> condition) {
			this.type = type;
			this.isBaseCondition = isBaseCondition;
			this.condition = condition;
			if (isBaseCondition) {
				Condition.Type.baseCondition.put(type, this);
			}

			Condition.Type.conditions.putIfAbsent(type, new HashSet());
			Condition.Type.conditions.get(type).add(this);
		}

		/**
		 * Tried in a fixed order, first match wins. Public, protected and private exclude each
		 * other and package-private means none of them, so one predicate matches.
		 */
		public static Condition getVisibility(int modifiers) {
			return Stream.of(VISIBLE_TO_ALL, VISIBLE_TO_PACKAGE, VISIBLE_TO_SUBCLASSES, VISIBLE_TO_NONE).filter((x) -> {
				return x.condition.get().test(modifiers);
			}).findFirst().get();
		}

		public static Condition getStaticness(boolean isStatic) {
			return isStatic ? USABLE_WITHOUT_INSTANCE : INSTANCE_LEVEL;
		}

		public static Condition getModifiability(boolean isModifiable) {
			return isModifiable ? MODIFIABLE : NOT_MODIFIABLE;
		}

		public static Condition getAbstractness(boolean isAbstract) {
			return isAbstract ? NOT_IMPLEMENTED : FULLY_IMPLEMENTED;
		}

		public static enum Type {
			STATICNESS,
			MODIFIABILITY,
			ABSTRACTNESS,
			VISIBILITY,

			REQUIRED_METHOD,
			INHERITANCE,

			DEFAULT_CTOR;

			public static Map<Condition.Type, Condition> baseCondition = new HashMap();
			public static Map<Condition.Type, Set<Condition>> conditions = new HashMap();

			private Type() {
			}

			/**
			 * Example: STATICNESS.hasCondition(USABLE_WITHOUT_INSTANCE) is true, and with
			 * INSTANCE_LEVEL it is false.
			 */
			public boolean hasCondition(Condition cond) {
				return Condition.Type.baseCondition.get(this) == cond;
			}
		}
	}

	/**
	 * Each constant takes the Hungarian name first; getName chooses by the current language on
	 * each call.
	 */
	public static enum InspectedMemberType {
		TYPE("típus", "type"),
		CONSTRUCTOR("konstruktor", "constructor"),
		METHOD("metódus", "method"),
		FIELD("adattag", "field");

		private String enName;
		private String huName;

		private InspectedMemberType(String huName, String enName) {
			this.enName = enName;
			this.huName = huName;
		}

		public String getName() {
			return usedLang == Lang.HU ? this.huName : this.enName;
		}
	}

	public static enum ClassType {
		A_CLASS("az osztály", "a class"),
		AN_EXCEPTION("a kivétel", "an exception"),
		AN_UNCHECKED_EXCEPTION("a nem ellenőrzött kivétel", "an unchecked exception"),
		AN_INTERFACE("az interfész", "an interface"),
		AN_ENUM("az enum", "an enum");

		private Map<Lang, String> simpleName;
		private Map<Lang, String> defName;
		private Map<Lang, String> indefName;

		/**
		 * Drops the first word, the article: "an interface" gives "interface".
		 */
		private String txtButFirstWord(String text) {
			return Arrays.stream(text.split(" ")).skip(1L).collect(Collectors.joining(" "));
		}

		/**
		 * From "az interfész" and "an interface": simple names "interfész" and "interface",
		 * definite "az interfész" and "the interface", indefinite "egy interfész" and "an
		 * interface".
		 */
		private ClassType(String huName, String enName) {
			this.simpleName = Map.of(CheckThat.Lang.EN, this.txtButFirstWord(enName), CheckThat.Lang.HU, this.txtButFirstWord(huName));
			this.defName = Map.of(CheckThat.Lang.EN, "the " + this.simpleName.get(CheckThat.Lang.EN), CheckThat.Lang.HU, huName);
			this.indefName = Map.of(CheckThat.Lang.EN, enName, CheckThat.Lang.HU, "egy " + this.simpleName.get(CheckThat.Lang.HU));
		}

		public String getName(GrammarArticle grammarArticle) {
			Map<Lang, String> map;
			switch (grammarArticle) {
				case NO_ARTICLE:
					map = simpleName;
					break;
				case DEFINITE:
					map = defName;
					break;
				case INDEFINITE:
					map = indefName;
					break;
				default:
					throw new MatchException(null, null);
			}
			return map.get(usedLang);
		}

		/**
		 * Both exception kinds require the exact direct superclass, besides being an ordinary
		 * top-level class.
		 */
		public Predicate<Class<?>> isProperType() {
			switch (this) {
				case A_CLASS:
					return ClassType::isClass;
				case AN_EXCEPTION:
					return c -> {
						return isClass(c) && c.getSuperclass() == Exception.class;
					};
				case AN_UNCHECKED_EXCEPTION:
					return c -> {
						return isClass(c) && c.getSuperclass() == RuntimeException.class;
					};
				case AN_INTERFACE:
					return Class::isInterface;
				case AN_ENUM:
					return Class::isEnum;
			}
			throw new IllegalStateException();
		}

		/**
		 * False for interfaces, enums, and anonymous, local and member classes, so a nested class
		 * is not accepted as a class; annotation types are interfaces and are excluded too.
		 */
		private static boolean isClass(Class<?> c) {
			return Stream.<Predicate<Class<?>>>of(Class::isInterface, Class::isEnum, Class::isAnonymousClass, Class::isLocalClass, Class::isMemberClass).noneMatch((pred) -> {
				return pred.test(c);
			});
		}
	}
}
