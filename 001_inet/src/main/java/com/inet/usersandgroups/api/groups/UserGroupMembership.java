package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Membership data of a user group: the set of all allowed membership types, the cardinality of
 * membership types per member and the membership types assigned to each member.
 *
 * @see MemberToTypeCardinality
 */
public class UserGroupMembership {

	private final Set<MembershipType> membershipTypes;
	private final MemberToTypeCardinality cardinality;
	protected final Map<GUID, Set<MembershipType>> members;

	/**
	 * Creates group membership data with a set of member IDs. No membership types are allowed, the cardinality is
	 * {@link MemberToTypeCardinality#Zero} and each member is assigned an empty set of types.
	 * 
	 * @param memberIDs IDs of all member accounts
	 */
	public UserGroupMembership(Set<GUID> memberIDs) {
		// Membership is typeless here: no allowed types, cardinality Zero, and every member mapped
		// to an empty set.
		this.membershipTypes = Collections.emptySet();
		this.cardinality = MemberToTypeCardinality.Zero;
		// Unlike the other constructor, this map stays a mutable `HashMap`, so subclasses can
		// still change it through the protected field.
		this.members = new HashMap<>();
		memberIDs.forEach(id -> members.put(id, Collections.emptySet()));
	}

	/**
	 * Creates group membership data with the set of all membership types, the cardinality and the membership types
	 * assigned to each member. The data is copied but not validated, see {@link #validate()}.
	 *
	 * @param membershipTypes all allowed membership types
	 * @param cardinality the cardinality of membership types per member
	 * @param members the membership types assigned to each member
	 */
	public UserGroupMembership(Set<MembershipType> membershipTypes, MemberToTypeCardinality cardinality,
	        Map<GUID, Set<MembershipType>> members) {
		// A null set is kept as null rather than replaced, so `validate()` can report it. A
		// non-null set is copied, so later changes to the caller's set do not affect this
		// instance.
		this.membershipTypes = membershipTypes == null ? null
		        : Collections.unmodifiableSet(new HashSet<>(membershipTypes));
		this.cardinality = cardinality;
		if (members == null) {
			this.members = null;
		} else {
			Map<GUID, Set<MembershipType>> newMembers = new HashMap<>();
			for (GUID id : members.keySet()) {
				Set<MembershipType> types = members.get(id);
				// Null type sets are kept as they are so that `validate()` can report the
				// offending member ID.
				if (types == null) {
					newMembers.put(id, types);
				} else {
					// Non-empty sets are copied and wrapped as unmodifiable. Empty sets share the
					// immutable empty set.
					newMembers.put(id, types.isEmpty() ? Collections.emptySet()
							: Collections.unmodifiableSet(new HashSet<>(types)));
				}
			}
			this.members = Collections.unmodifiableMap(newMembers);
		}
	}

	/**
	 * Validate this instance against some data consistency rules on the
	 * set of <b>all allowed</b> / <b>assigned membership types</b> and its <b>cardinality</b>-definition.
	 * 
	 * @return empty {@link Optional} in case of a valid instance, or an {@code Optional} with a
	 *         String describing an existing inconsistency in case of an invalid instance
	 * 
	 * @see MemberToTypeCardinality#isAcceptableNumberOfTypes(int)
	 */
	public Optional<String> validate() {
		// Checks run in a fixed order and only the first inconsistency found is reported. The null
		// checks come first because the later checks dereference these fields.
		if (membershipTypes == null) {
			return Optional.of("set of membership types must not be null");
		}
		if (membershipTypes.contains(null)) {
			return Optional.of("set of membership types must not contain null");
		}
		if (cardinality == null) {
			return Optional.of("cardinality must not be null");
		}
		if (members == null) {
			return Optional.of("membership data must not be null");
		}
		// use lambda for logging with String.format()
		Function<Set<MembershipType>, Set<String>> addMT = types -> types.stream()
				.map(mt -> mt.getKey())
				.collect(Collectors.toSet());
		for (Map.Entry<GUID, Set<MembershipType>> memberEntry : members.entrySet()) {
			if (memberEntry == null) {
				return Optional
						.of("map with membership data must not contain null as key which represents member ID");
			}
			GUID memberID = memberEntry.getKey();
			Set<MembershipType> memberTypes = memberEntry.getValue();
			if (memberTypes == null) {
				return Optional
						.of(String.format("set of membership types assigned to user with ID %s must not be null",
								memberID));
			}
			if (memberTypes.contains(null)) {
				return Optional.of(String.format(
						"set of membership types assigned to user with ID %s must not contain null", memberID));
			}
			// Every type assigned to a member must be one of the allowed types. For example, a
			// member holding a type that is missing from `membershipTypes` fails even when the
			// count matches the cardinality.
			if (memberTypes.stream()
					.anyMatch(mt -> !membershipTypes.contains(mt))) {
				return Optional.of(String.format(
						"set of membership types assigned to user with ID %s contains invalid element(s): allowed=\"%s\", actual=\"%s\"",
						memberID, addMT.apply(membershipTypes), addMT.apply(memberTypes)));
			}
			// Whether a count is acceptable is decided entirely by the cardinality. The count used
			// here is the number of distinct types in the member's set.
			if (!cardinality.isAcceptableNumberOfTypes(memberTypes.size())) {
				return Optional.of(String.format(
						"set of membership types assigned to user with ID %s contains incorrect number of elements: cardinality=\"%s\", elements=\"%s\"",
						memberID, cardinality.name(), addMT.apply(memberTypes)));
			}
		}
		return Optional.empty();
	}

	/**
	 * Gets the {@link GUID}s of all members, ignoring the set of {@link MembershipType}s.
	 * 
	 * @return set of all members
	 */
	public @Nonnull Set<GUID> getMemberIDs() {
		// Returns a key set view, not a copy. For instances built with the typeless constructor,
		// removing from it removes members.
		return members.keySet();
	}

	/**
	 * Informs if a particular ID is a member, regardless of its membership types.
	 * 
	 * @param userID the ID to test for membership
	 * @return true if specified ID is a member
	 */
	public boolean contains(GUID userID) {
		return members.containsKey(userID);
	}

	/**
	 * Tells, if there are any members assigned.
	 * 
	 * @return true, if no membership data is defined
	 */
	public boolean isEmpty() {
		return members.isEmpty();
	}

	/**
	 * Gets the set of all allowed membership types.
	 * 
	 * @return all allowed membership types
	 * @see #getMemberToTypeCardinality()
	 */

	public Set<MembershipType> getAllMembershipTypes() {
		return membershipTypes;
	
	}

	/**
	 * Gets the cardinality which defines how many membership types may be assigned to a member.
	 * 
	 * @return the cardinality
	 * @see MembershipType
	 */

	public MemberToTypeCardinality getMemberToTypeCardinality() {
	    return cardinality;
	
	}

	/**
	 * Gets the membership types assigned to the member with the given ID.
	 * 
	 * @param userID the ID of the member
	 * @return the assigned membership types, or {@code null} if the ID is not a member
	 */

	public Set<MembershipType> getMembershipTypes(GUID userID) {
		// Returns null both for non-members and for members stored with a null type set.
		return members.get(userID);
	
	}

	/**
	 * Gets all IDs of the group's members which are assigned with the given membership type.
	 * 
	 * @param membershipType The {@link MembershipType} to check.
	 * @return All member IDs which are assigned with the given MembershipType
	 */
	public Set<GUID> getMemberIDs(MembershipType membershipType) {
		// A new set is built on every call, so callers may modify it freely. Its result is empty
		// when no member holds the type.
		Set<GUID> result = new HashSet<>();
		for (GUID id : members.keySet()) {
			if (members.get(id).contains(membershipType)) {
				result.add(id);
			}
		}
		return result;
	}



}
