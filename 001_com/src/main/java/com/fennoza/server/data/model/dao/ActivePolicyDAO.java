package com.fennoza.server.data.model.dao;

import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.data.model.generated.app.QActivePolicy;
import com.fennoza.server.data.querydsl.QueryDSLDB;
import com.fennoza.server.metrics.Metrics;
import com.querydsl.core.Tuple;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Access to the activepolicy table
 */
public class ActivePolicyDAO extends QueryDSLDB
{
   /**
    * Each row links a policy type and scope to one policy UUID.
    */
   private final QActivePolicy activePolicy = QActivePolicy.activepolicy;

   public ActivePolicyDAO(int minConnections, int maxConnections, Metrics metrics)
   {
      super(minConnections, maxConnections, metrics);
      setSchema(QueryDSLDB.SCHEMA_APP);
   }

   /**
    * Declare a specific scope to use a particular policy for the given type,
    * replacing any policy previously active for that type and scope
    *
    * @param type the particular policy type to activate.
    * @param scope the scope to activate
    * @param policy the policy to use
    */
   public void activate(PolicyType type, UUID scope, UUID policy)
   {
      // Delete and insert run in one transaction, so this path leaves exactly one row per type and
      // scope.
      doTransactionUncheckedVoid(queryFactory -> {

         // Type is stored by enum name, so renaming a PolicyType constant leaves existing rows
         // unmatched.
         queryFactory.delete(activePolicy).where(activePolicy.type.eq(type.name()).and(activePolicy.scope.eq(scope))).execute();

         queryFactory.insert(activePolicy).set(activePolicy.type, type.name()).set(activePolicy.scope, scope)
                     .set(activePolicy.policy, policy).execute();
      });
   }

   /**
    *
    * Deactivate the policy of the given type for a given scope
    *
    * @param type policy type to deactivate
    * @param scope scope to remove activation
    */
   public void deactivate(PolicyType type, UUID scope)
   {
      doTransactionUncheckedVoid(queryFactory -> queryFactory.delete(activePolicy)
         .where(activePolicy.type.eq(type.name()).and(activePolicy.scope.eq(scope))).execute());
   }

   /**
    * @param type  policy type
    * @param scope the scope
    * @return the active policy for the given type and scope, if any
    */
   public Optional<UUID> getActivePolicy(PolicyType type, UUID scope)
   {
      // Empty when no row exists. QueryDSL's fetchOne throws if more than one row matches.
      return doReadOnlyTransactionOp(queryFactory -> {
         return queryFactory.select(activePolicy.policy).from(activePolicy)
            .where(activePolicy.type.eq(type.name()).and(activePolicy.scope.eq(scope))).fetchOne();
      });

   }

   /**
    *
    * Does the specified policy have any current uses
    *
    * @param policy the policy to check
    * @return true if it is in use
    */
   public boolean policyInUse(UUID policy)
   {
      // True when at least one type and scope currently points at this policy.
      return doReadOnlyTransaction(queryFactory -> {
         return queryFactory.select(activePolicy.policy).from(activePolicy)
            .where(activePolicy.policy.eq(policy)).fetchCount() > 0;
      });

   }

   public List<Tuple> usesOfPolicy(UUID policy)
   {
      return doReadOnlyTransaction(queryFactory -> {
         // Tuples hold policy, scope and type in that order.
         return queryFactory.select(activePolicy.policy, activePolicy.scope, activePolicy.type)
            .from(activePolicy)
            .where(activePolicy.policy.eq(policy))
            .fetch();
      });
   }

}
